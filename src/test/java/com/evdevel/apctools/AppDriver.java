package com.evdevel.apctools;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in a test as its user does: the main screen (MainLockActivity, the launcher's entry), a parent's
 * sign-up and sign-in, the drawer, the screen shown, and what the system reports to the app. Each test starts on a
 * fresh store (FreshProcess).
 */
public class AppDriver {

    public static final String EMAIL = "parent@example.com";
    public static final String PASSWORD = "secret1";

    public final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    public MainLockActivity activity;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For work on other threads: lets the main looper run until done, or millis have passed. */
    public static void waitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /** Launches the main screen, as the launcher does. */
    public MainLockActivity start() {
        activity = Robolectric.buildActivity(MainLockActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The screen shown in the main screen's container. */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    /** The first view of that type in the tree, depth first; null if none. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    public void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A new parent signs up on the sign-up screen (the stand-in confirms the account at once). */
    public void signUpOnScreen() {
        click(R.id.link_signup);
        type(R.id.signup_email, EMAIL);
        type(R.id.signup_password, PASSWORD);
        type(R.id.signup_password_repeat, PASSWORD);
        click(R.id.btn_signup);
    }

    public void signInOnScreen(String password) {
        type(R.id.input_email, EMAIL);
        type(R.id.input_password, password);
        click(R.id.btn_login);
    }

    /** A new parent signs up and then in, on the screens. */
    public void signUpAndIn() {
        signUpOnScreen();
        signInOnScreen(PASSWORD);
    }

    /** The main screen, where the parent of a confirmed account has signed in (the call of the login screen). */
    public MainLockActivity startSignedIn() {
        start();
        // the account, made and confirmed through the Auth stand-in
        app.createUserWithEmailAndPassword(EMAIL, PASSWORD).getResult().getUser().sendEmailVerification();
        activity.signInWithEmailAndPassword(EMAIL, PASSWORD, task -> { });
        idle();
        return activity;
    }

    public void openFromDrawer(int title) {
        ListView drawer = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (activity.getString(title).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
            }
        }
        idle();
    }

    /** The policy wizard, opened from the policy list's add button. */
    public PolicyWizardMainActivity startPolicyWizard() {
        activity.navigateToFragment(4);
        idle();
        click(R.id.addPolicyButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PolicyWizardMainActivity wizard = Robolectric.buildActivity(PolicyWizardMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        return wizard;
    }

    /** The next start of that service (with that action, if given) that the app asked for; null if none. */
    public Intent takeStarted(Class<?> service, String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        return null;
    }

    /** Today's foreground time of a package on that device, as its system reports it. */
    public static void useApp(Context device, String packageName, long minutes) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) device.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setLastTimeUsed(now).setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(minutes)).build());
    }

    public static void setBattery(Context device, int percent) {
        device.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
