package com.evdevel.apctools.policywizardpager.wizardpager;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Receives Custom Tabs service binding events so that callers can hold or drop the
 * CustomTabsClient.
 */
public interface ServiceConnectionCallback {
    // Callback for when the service is connected.
    void onServiceConnected(CustomTabsClient client);
    // Callback for when the service is disconnected.
    void onServiceDisconnected();
}
