package com.example.android.wizardpager;

import java.io.IOException;

/**
 * Creates the enterprise once its sign-up in the browser gave a token.
 */
public class WizardCreateEnterpriseAsyncTask extends WizardAsyncTask {

    public WizardCreateEnterpriseAsyncTask(WizardMainActivity activity, String signupUrlName, String enterpriseToken,
                                            Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
    }

    // SKELETON(issue 11): create the enterprise (AndroidManagement enterprises().create with the project key,
    // signupUrlName and enterpriseToken); store its name in pref_local_key_enterprise_enterpriseName.
    @Override
    protected void doInBackground() throws IOException {
    }
}
