/*
 * Base for wizard background jobs. A subclass does its work in the no-argument doInBackground, and
 * this class turns a thrown exception or a set error field into a toast. It then runs an optional
 * completion callback on the UI thread. The error field carries the message from the background
 * thread to whichever toast path reports it.
 */
package com.evdevel.apctools.policywizardpager.wizardpager;

import android.os.AsyncTask;
import android.widget.Toast;

import com.evdevel.apctools.R;

import java.io.IOException;

abstract class WizardAsyncTask extends AsyncTask<Void, Void, Boolean> {
    protected final PolicyWizardMainActivity activity;
    protected String error;
    protected Runnable mOnCompleteRunnable;

    WizardAsyncTask(PolicyWizardMainActivity activity, Runnable onCompleteRunable) {
        this.activity = activity;
        mOnCompleteRunnable = onCompleteRunable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final Boolean doInBackground(Void... paramses) {
        try {
            // Reset on each run so that a message left from an earlier execution is not shown
            // again.
            error = null;
            doInBackground();
            // A subclass can report a problem without throwing by setting error. The toast is then
            // posted to the UI thread from here, the run still counts as a success, and
            // onPostExecute adds no second toast.
            if (error != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.error) + ":" + error, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return Boolean.valueOf(true);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, not only IOException, ends up here, and its text is kept for the
            // toast in onPostExecute.
            error = e.toString();
            return Boolean.valueOf(false);
        }
    }

    protected abstract void doInBackground() throws IOException;

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Only the exception path returns false. The toast then shows the error label, a colon and
        // the exception's text.
        if (result != null && !result.booleanValue()) {
            Toast.makeText(activity, activity.getString(R.string.error) + ":" + error, Toast.LENGTH_LONG).show();
        }

        // Runs on the UI thread whatever the result.
        if(mOnCompleteRunnable!=null){
            mOnCompleteRunnable.run();
        }
    }

}
