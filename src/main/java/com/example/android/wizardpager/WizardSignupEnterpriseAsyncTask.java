package com.example.android.wizardpager;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.api.services.androidmanagement.v1.model.SignupUrl;

import java.io.IOException;

/**
 * Starts the sign-up of an enterprise in the browser. Its callback stores the token of the new
 * enterprise under the user in the database, where ChromeLaunchActivity finds it.
 */
public class WizardSignupEnterpriseAsyncTask extends WizardAsyncTask {

    public WizardSignupEnterpriseAsyncTask(WizardMainActivity activity, Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
    }

    /**
     * The enterprise's Cloud project is the one the managed configuration names, else the app's
     * Firebase project; it is kept, since creating the enterprise names it again.
     */
    @Override
    protected void doInBackground() throws IOException {
        PrefUtils prefUtils = activity.getPrefUtils();
        String firebaseProjectId = Utils.getFirebaseForFunctions(activity).getOptions().getProjectId();
        String projectId = prefUtils.getString(R.string.pref_local_key_enterprise_projectKey, firebaseProjectId);
        SignupUrl signupUrl = activity.getAndroidManagement().signupUrls().create()
                .setProjectId(projectId)
                .setCallbackUrl("https://us-central1-" + firebaseProjectId + ".cloudfunctions.net/"
                        + Constants.AFW_CALLBACK_URL + "?user=" + prefUtils.getUserId())
                .execute();
        prefUtils.put(R.string.pref_local_key_enterprise_projectKey, projectId);
        prefUtils.put(R.string.pref_local_key_enterprise_signupUrlName, signupUrl.getName());
        prefUtils.removeKey(R.string.pref_local_key_enterprise_token);
        prefUtils.apply();
        // hidden by ChromeLaunchActivity once the token has come
        Utils.showProgressDialog(activity, activity.getString(R.string.please_wait_msg));
        ChromeLaunchActivity.startForAfw(activity, prefUtils, 0, signupUrl.getUrl());
    }
}
