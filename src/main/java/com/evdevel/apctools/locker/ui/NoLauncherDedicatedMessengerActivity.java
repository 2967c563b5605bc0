package com.evdevel.apctools.locker.ui;

/**
 * The messenger opened by ChatService where it cannot draw over other apps; it has no launcher
 * entry.
 */
// SKELETON(issue 12): show the chat of the client named by the "pref" extra.
public class NoLauncherDedicatedMessengerActivity extends DedicatedMessengerActivity {
}
