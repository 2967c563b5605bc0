package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens the system screen that activates this app as device administrator.
 */
public class AdminSettingsLaunchActivity extends Activity {

    // SKELETON(issue 6): ask the system to activate AdminImpl (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN), then finish.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
