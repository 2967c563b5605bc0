package com.evdevel.apctools.locker.ui;

import android.content.Intent;

/**
 * The messenger opened by ChatService where it cannot draw over other apps; it has no launcher
 * entry. Its ChatFragment shows the chat of the client named by the "pref" extra.
 */
public class NoLauncherDedicatedMessengerActivity extends DedicatedMessengerActivity {

    /**
     * ChatService reuses an instance on top (SINGLE_TOP): the chat shown is then that of the new
     * intent's client.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }
}
