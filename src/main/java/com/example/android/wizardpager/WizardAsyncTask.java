package com.example.android.wizardpager;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.evdevel.apctools.R;

import java.io.IOException;

/**
 * Base for wizard background jobs. Subclasses implement the no-argument doInBackground and may set
 * error to show a toast. The result is false only when an IOException escapes.
 */
abstract class WizardAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected final WizardMainActivity activity;
    protected String error;
    protected Runnable mOnCompleteRunnable;


    WizardAsyncTask(WizardMainActivity activity, Runnable onCompleteRunnable) {
        this.activity = activity;
        this.mOnCompleteRunnable = onCompleteRunnable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Boolean doInBackground(Void... args) {
        try {
            error = null;
            doInBackground();

            // The toast is posted to the UI thread because this code runs on the background
            // thread.
            if (error != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.error) + ":" + error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return true;
        } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
            activity.showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            activity.startActivityForResult(userRecoverableException.getIntent(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            final String message = e.getMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.error) + ":" + message, Toast.LENGTH_LONG).show();
                }
            });
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mOnCompleteRunnable != null) {
            mOnCompleteRunnable.run();
        }
    }

    protected abstract void doInBackground() throws IOException;
}
