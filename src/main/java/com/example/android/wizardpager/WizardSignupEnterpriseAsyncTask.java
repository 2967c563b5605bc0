package com.example.android.wizardpager;

import java.io.IOException;

/**
 * Starts the sign-up of an enterprise in the browser.
 */
public class WizardSignupEnterpriseAsyncTask extends WizardAsyncTask {

    public WizardSignupEnterpriseAsyncTask(WizardMainActivity activity, Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
    }

    // SKELETON(issue 11): get a sign-up URL (signupUrls().create), store its name in
    // pref_local_key_enterprise_signupUrlName and open it with ChromeLaunchActivity.startForAfw.
    @Override
    protected void doInBackground() throws IOException {
    }
}
