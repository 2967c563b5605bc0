package com.example.android.wizardpager;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.api.services.androidmanagement.v1.model.Enterprise;

import java.io.IOException;

/**
 * Creates the enterprise once its sign-up in the browser gave a token.
 */
public class WizardCreateEnterpriseAsyncTask extends WizardAsyncTask {
    private final String mSignupUrlName;
    private final String mEnterpriseToken;

    public WizardCreateEnterpriseAsyncTask(WizardMainActivity activity, String signupUrlName, String enterpriseToken,
                                            Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
        mSignupUrlName = signupUrlName;
        mEnterpriseToken = enterpriseToken;
    }

    /**
     * Stores the enterprise's name ("enterprises/<id>") and gives its id to the account's other
     * devices in the database (MyApplication reads it there).
     */
    @Override
    protected void doInBackground() throws IOException {
        PrefUtils prefUtils = activity.getPrefUtils();
        Enterprise enterprise = activity.getAndroidManagement().enterprises().create(new Enterprise())
                .setProjectId(prefUtils.getString(R.string.pref_local_key_enterprise_projectKey, null))
                .setSignupUrlName(mSignupUrlName)
                .setEnterpriseToken(mEnterpriseToken)
                .execute();
        prefUtils.put(R.string.pref_local_key_enterprise_enterpriseName, enterprise.getName());
        prefUtils.apply();
        activity.getMyApplication().getDbUser().startDbOperations();
        Utils.getFirebaseDatabase(activity).getReference().child(Constants.FIREBASE_USERS_KEY)
                .child(prefUtils.getUserId()).child(Constants.FIREBASE_USER_AFW_KEY)
                .child(Constants.FIREBASE_USER_AFW_NAME_KEY)
                .setValue(enterprise.getName().substring(Constants.AFW_ENTERPRISE_NAME_PREFIX.length()));
    }
}
