package com.example.android.wizardpager;

import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.api.services.androidmanagement.v1.model.EnrollmentToken;

import java.io.IOException;

/**
 * Creates a token that enrols devices in the enterprise, under the enterprise's default policy.
 */
public class WizardCreateEnrolmentTokenAsyncTask extends WizardAsyncTask {

    public WizardCreateEnrolmentTokenAsyncTask(WizardMainActivity activity, Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
    }

    /**
     * Stores the token's value, its QR code and its expiry (a UTC "...Z" timestamp) for the
     * device enrolment page.
     */
    @Override
    protected void doInBackground() throws IOException {
        PrefUtils prefUtils = activity.getPrefUtils();
        EnrollmentToken token = activity.getAndroidManagement().enterprises().enrollmentTokens()
                .create(prefUtils.getString(R.string.pref_local_key_enterprise_enterpriseName, null), new EnrollmentToken())
                .execute();
        prefUtils.put(R.string.pref_local_key_emm_enroll_token, token.getValue());
        prefUtils.put(R.string.pref_local_key_emm_enroll_qr, token.getQrCode());
        prefUtils.put(R.string.pref_local_key_emm_enroll_token_expire, token.getExpirationTimestamp());
        prefUtils.apply();
    }
}
