package com.example.android.wizardpager;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.tech.freak.wizardpager.model.Page;
import com.tech.freak.wizardpager.ui.PageFragmentCallbacks;

/**
 * The setup wizard: operating mode, permissions, launcher, client registration and the EMM
 * (Android Enterprise) setup, page by page.
 */
public class WizardMainActivity extends AppCompatActivity implements PageFragmentCallbacks {

    PrefUtils mPrefUtils;
    HttpTransport transport;
    JsonFactory jsonFactory;

    // SKELETON(issue 11): open the wizard of launchType (Constants.WIZARD_TYPE_*) on prefUtils, remembering the type
    // (MyApplication.setLastWizardLaunchType, pref_local_key_wizard_in_progress_type).
    public static void start(Context context, MyApplication app, PrefUtils prefUtils, int launchType) {
    }

    // SKELETON(issue 11): build the page model by launch type (branches "0", "1", ... for the choice pages) in a ViewPager;
    // tell pages onFragmentSelected/onFragmentGone; next/finish from the pages' completion; result 1 retries a task.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public PrefUtils getPrefUtils() {
        return mPrefUtils;
    }

    // SKELETON(issue 11): the Google account's credential for the Android Management API.
    public GoogleAccountCredential getGoogleAccountCredential() {
        return null;
    }

    // SKELETON(issue 11): show Play services' error dialog for the status (called off the UI thread).
    public void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
    }

    // SKELETON(issue 11): the page of the model with this key.
    @Override
    public Page onGetPage(String key) {
        return null;
    }

    // SKELETON(issue 11): a page's data or completion changed: update the next/finish buttons.
    public void onPageDataChanged(Page page) {
    }
}
