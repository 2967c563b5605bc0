/*
 * Acts as a home screen entry point that forwards each visit to another screen. Each resume makes
 * sure AppLockService is running, then run() picks a target: a pending setup wizard, the embedded
 * launcher (started by intent action), or a default home launcher stored as a component name. The
 * static fields calls and lastRequest are shared by all instances and count resumes that come
 * within 700 ms of the previous one. More than seven such quick calls switch the preference to the
 * embedded launcher. If the embedded launcher cannot be started, disableLauncherReplacement turns
 * this component off and clears the stored home launcher.
 */
package com.evdevel.apctools.locker.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.example.android.wizardpager.WizardMainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.CommService;
import com.evdevel.apctools.locker.util.PrefUtils;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Request codes for the two forwarding starts; onActivityResult only logs the result and does
     * not branch on them.
     */
    public static final int ACTIVITY_START_REDIRECT = 321;
    public static final int ACTIVITY_START_EMBEDDED = 3333;
    /**
     * Milliseconds between two resumes beyond which the quick-call counter resets to zero.
     */
    private static final long MAX_WAIT_FOR_RESET =700;
    /**
     * Static, so the count survives the activity being recreated between quick presses.
     */
    private static int calls = 0;
    private static long lastRequest = 0;

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    /**
     * Creates the activity.
     *
     * @param savedInstanceState The save instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure to start the service is recorded, but forwarding still runs.
            if (!AppLockService.isRunning(this)) {
                AppLockService.start(this);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        run();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("onKeyDown " + keyCode + " " + event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disables this activity's component with DONT_KILL_APP, so the app process keeps running, and
     * removes the stored home launcher so run() cannot redirect to it later. A null ex skips
     * reporting. If Crashlytics throws, the exception is passed to CommService as an intent extra
     * instead.
     */
    static public void disableLauncherReplacement(PrefUtils pref, Throwable ex) {
        System.err.println("disableLauncherReplacement " + ex);
        Context context = pref.getContext();
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(
                new ComponentName(context, LauncherActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pref.removeKey(R.string.pref_local_key_default_home_launcher);
        System.err.println("disableLauncherReplacement2 ");
        pref.apply();
        if (ex != null) {
            try {
                FirebaseCrashlytics.getInstance().recordException(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Fall back to reporting the exception through the service
                    Intent intent;
                    intent = new Intent(context, CommService.class);
                    intent.setAction("EXCEPTION_FOR_CRASHLYTICS");
                    intent.putExtra("exception", ex);
                    context.startService(intent);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        System.err.println("disableLauncherReplacement3 ");
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Enables the embedded launcher and resets the call counter.
     *
     * @param pref
     */
    private void switchToPixelLauncher(PrefUtils pref) {
        pref.put(R.string.pref_local_key_use_embedded_launcher, true);
        pref.apply();
        // Resets the counter so a new burst of more than seven quick calls is needed before the
        // next switch.
        calls = 0;
        System.out.println("Switching to pixel launcher");
    }

    /**
     * Forwards to the wizard, the embedded launcher or the stored default home launcher.
     * Too many calls in quick succession switch to the embedded launcher.
     */
    private void run() {
        long now = System.currentTimeMillis();
        // The absolute value keeps a backward clock change from counting as a quick call.
        long diff = Math.abs(now - lastRequest);
        if (diff > MAX_WAIT_FOR_RESET) {
            calls = 0;
        } else {
            calls++;
        }
        System.out.println("Launcher calls " + calls + " " + diff);
        MyApplication myApplication = getMyApplication();
        PrefUtils localPref = myApplication.getLocalPrefUtils();
        // Example: after a slow resume, calls is 0. Eight further resumes, each under 700 ms
        // apart, raise it to 8, which passes this check. If the embedded launcher is already
        // chosen, MainLockActivity opens instead, and lastRequest is left unchanged.
        if (calls > 7) {
            if (localPref.getBoolean(R.string.pref_local_key_use_embedded_launcher, false)){
                Intent activityIntent = new Intent(this, MainLockActivity.class);
                startActivity(activityIntent);
                finish();
                return;
            }
            switchToPixelLauncher(localPref);
        }
        // Set after the burst check, so each call measures its gap from the previous accepted
        // call.
        lastRequest = now;
        // The wizard flag is cleared before the wizard starts, so only the next resume is
        // redirected to it.
        if (localPref.getBoolean(R.string.pref_local_key_wizard_launcher_in_progress, false)) {
            localPref.put(R.string.pref_local_key_wizard_launcher_in_progress, false);
            localPref.apply();
            WizardMainActivity.start(this, myApplication, localPref,
                    localPref.getInt(R.string.pref_local_key_wizard_in_progress_type,
                            getMyApplication().getLastWizardLaunchType()));
            return;
        }
        if (localPref.getBoolean(R.string.pref_local_key_use_embedded_launcher, false)) {
            startEmbeddedLauncher(localPref);
        } else {
            String prefDefaultHomeLauncher = localPref.getString(R.string.pref_local_key_default_home_launcher, null);
            if (prefDefaultHomeLauncher != null) {
                // Stored as "package,class"
                String[] sp = prefDefaultHomeLauncher.split(",");
                // A value that does not split into exactly two parts falls through to the embedded
                // launcher fallback.
                if (sp.length == 2) {
                    ComponentName cn = new ComponentName(sp[0], sp[1]);
                    Intent intent = new Intent();
                    intent.setComponent(cn);
                    try {
                        intent.setAction("android.intent.action.MAIN");
                        startActivityForResult(intent, ACTIVITY_START_REDIRECT);
                        // Returns only if the start did not throw. On an exception, control falls
                        // through to the fallback below, which sets the embedded launcher
                        // preference a second time.
                        return;
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        switchToPixelLauncher(localPref);
                    }
                }
            }
            // Reached when no launcher is stored, the stored value is malformed, or starting it
            // threw. A plain RuntimeException is recorded to mark this case.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException());
            switchToPixelLauncher(localPref);
            startEmbeddedLauncher(localPref);
        }
    }

    private void startEmbeddedLauncher(PrefUtils localPref) {
        Intent intent = new Intent();
        try {
            intent.setAction("com.evdevel.nexus.launcher.start");
            // The embedded launcher is resolved by its action alone, so an exception here leads to
            // the launcher replacement being disabled and this activity finishing.
            startActivityForResult(intent, ACTIVITY_START_EMBEDDED);
        } catch (Exception ex) {
            disableLauncherReplacement(localPref, ex);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.err.println(" onActivityResult " + resultCode + " data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final static void start(Context context) {
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setAction("start");
        context.startActivity(intent);
    }
}
