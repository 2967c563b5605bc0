package com.evdevel.apctools.locker.appselect;

/**
 * The adapter of MainLockActivity's apps list (screen 1).
 */
// SKELETON(issue 6): the apps of the client with their groups and policies, loaded off the UI thread
// (the twin of WebDomainAdapter over AppListElement and PrefUtils).
public class AppAdapter {

    // SKELETON(issue 6): reload the list in the background.
    public void runLoader() {
    }
}
