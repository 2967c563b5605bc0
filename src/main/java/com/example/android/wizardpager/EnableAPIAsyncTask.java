package com.example.android.wizardpager;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.servicemanagement.ServiceManagement;
import com.google.api.services.servicemanagement.model.ListServicesResponse;
import com.evdevel.apctools.R;

import java.io.IOException;

/**
 * Lists Service Management services for the consumer "project:<name>" through a batch request and
 * prints the result or error to stderr. It passes no completion runnable.
 */
public class EnableAPIAsyncTask extends WizardAsyncTask {

    private final String mNane;
    private WizardMainActivity mWizardMainActivity;

    public EnableAPIAsyncTask(WizardMainActivity wizardMainActivity, String nane) {
        super(wizardMainActivity, null);
        this.mWizardMainActivity = wizardMainActivity;
        this.mNane = nane;
    }


    @Override
    protected void doInBackground() throws IOException {
        GoogleAccountCredential credential = mWizardMainActivity.getGoogleAccountCredential();
        credential.getSelectedAccountName();

        ServiceManagement serviceManagement = new ServiceManagement.Builder(
                mWizardMainActivity.transport, mWizardMainActivity.jsonFactory, credential)
                .setApplicationName(mWizardMainActivity.mPrefUtils.getString(R.string.application_name))
                .build();
        BatchRequest batch = serviceManagement.batch();

        // Per-request errors go to onFailure. Only an IOException thrown by execute reaches
        // WizardAsyncTask's error handling.
        serviceManagement.services().list().setConsumerId("project:" + mNane).queue(batch, new JsonBatchCallback<ListServicesResponse>() {
            @Override
            public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {
                System.err.println(e.getMessage());
            }

            @Override
            public void onSuccess(ListServicesResponse response, HttpHeaders responseHeaders) throws IOException {
                System.err.println(response.toString() + " " + responseHeaders.toString());
            }
        });

        // Sends the queued request and runs its callback on this background thread before
        // returning.
        batch.execute();
    }
}
