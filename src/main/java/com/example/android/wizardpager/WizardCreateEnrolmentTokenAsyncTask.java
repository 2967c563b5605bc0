package com.example.android.wizardpager;

import java.io.IOException;

/**
 * Creates a token that enrols devices in the enterprise.
 */
public class WizardCreateEnrolmentTokenAsyncTask extends WizardAsyncTask {

    public WizardCreateEnrolmentTokenAsyncTask(WizardMainActivity activity, Runnable onCompleteRunnable) {
        super(activity, onCompleteRunnable);
    }

    // SKELETON(issue 11): create an enrolment token of the enterprise; store its value, QR code and
    // expiry in pref_local_key_emm_enroll_token, _qr and _token_expire.
    @Override
    protected void doInBackground() throws IOException {
    }
}
