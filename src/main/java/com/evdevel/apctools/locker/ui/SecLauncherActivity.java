package com.evdevel.apctools.locker.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The second home-screen component, toggled with LauncherActivity so that the system asks again
 * which home app to use.
 */
// SKELETON(issue 6): HOME component beside LauncherActivity (LauncherWizardFragment and SettingsFragment toggle both).
public class SecLauncherActivity extends AppCompatActivity {
}
