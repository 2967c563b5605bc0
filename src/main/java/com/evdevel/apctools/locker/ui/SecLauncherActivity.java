package com.evdevel.apctools.locker.ui;

/**
 * The second home-screen component, toggled with LauncherActivity so that the system asks again
 * which home app to use; picked as home, it forwards as LauncherActivity does.
 */
public class SecLauncherActivity extends LauncherActivity {
}
