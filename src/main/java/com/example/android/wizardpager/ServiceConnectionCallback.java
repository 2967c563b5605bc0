package com.example.android.wizardpager;

import androidx.browser.customtabs.CustomTabsClient;

/**
 * Receiver for ServiceConnection events. Keep a strong reference elsewhere, because
 * ServiceConnection holds it only weakly.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     *
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
