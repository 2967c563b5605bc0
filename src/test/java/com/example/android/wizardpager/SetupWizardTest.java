package com.example.android.wizardpager;

import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.LauncherActivity;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.firebase.database.LocalStore;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The setup wizard as the settings screen opens it, page by page.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    private final AppDriver driver = new AppDriver();
    private final MyApplication app = driver.app;
    private ActivityController<WizardMainActivity> controller;

    /** The tasks of the pages run on other threads: waits for what they hand back. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AppDriver.waitUntil(condition, 10000);
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the wizard from the settings screen, after the parent has signed in. */
    private WizardMainActivity startWizard() {
        MainLockActivity main = driver.startSignedIn();
        main.navigateToFragment(5);
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentById(R.id.container))
                .findPreference(main.getString(R.string.settings_emm_setup_wizard)).performClick();
        controller = Robolectric.buildActivity(WizardMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return controller.get();
    }

    /** Only the page shown is resumed. */
    private static Fragment shownPage(WizardMainActivity wizard) {
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static void choose(WizardMainActivity wizard, int row) {
        ListView list = shownPage(wizard).getView().findViewById(android.R.id.list);
        list.getChildAt(row).performClick();
        idle();
    }

    private static void next(WizardMainActivity wizard) {
        assertTrue(wizard.findViewById(R.id.next_button).isEnabled());
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    private static void grantPermissions(Context context) {
        ShadowSettings.setCanDrawOverlays(true);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.game").setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
    }

    private static void enterClientName(WizardMainActivity wizard, String name) {
        shownPage(wizard).getView().findViewById(R.id.registerClientNameButton).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static JsonObject devicesOf(String uid) {
        return LocalStore.apply(root -> LocalStore.child(LocalStore.child(LocalStore.child(root, "users"), uid), "devices").deepCopy());
    }

    @Test
    public void theWizardSetsTheChosenModesAndRegistersTheClientName() throws Exception {
        WizardMainActivity wizard = startWizard();
        String uid = app.getLocalPrefUtils().getUserId();
        // a device the account registered before
        Utils.getFirebaseDatabase(app).getReference().child("users").child(uid).child("devices").child("Tablet")
                .setValue(Collections.singletonMap("id", "1"));
        idle();
        PrefUtils prefs = app.getPrefUtils();
        choose(wizard, Constants.OPERATING_MODE_CLIENT);
        next(wizard);
        assertEquals(Constants.OPERATING_MODE_CLIENT, prefs.getInt(R.string.pref_local_key_operating_mode, -1));
        assertEquals(wizard.getString(R.string.device_control_mode_title), wizard.getTitle());
        choose(wizard, Constants.DEVICE_CONTROL_MODE_FULL);
        next(wizard);
        assertEquals(Constants.DEVICE_CONTROL_MODE_FULL, prefs.getInt(R.string.pref_local_key_device_control_mode, -1));
        next(wizard);

        // the permissions are granted in Settings, and the wizard comes back
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
        grantPermissions(wizard);
        controller.pause().resume();
        idle();
        next(wizard);

        assertEquals(wizard.getString(R.string.wizard_page_client_name), wizard.getTitle());
        enterClientName(wizard, " ");
        enterClientName(wizard, "Kid#Phone");
        assertEquals(wizard.getString(R.string.new_client_name_illegal_char), ShadowToast.getTextOfLatestToast());
        enterClientName(wizard, "tablet");
        waitFor(() -> wizard.getString(R.string.new_client_duplicate_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singleton("Tablet"), devicesOf(uid).keySet());
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());

        AlertDialog reopened = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reopened.isShowing());
        ((EditText) reopened.findViewById(R.id.input)).setText("KidPhone");
        reopened.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "KidPhone".equals(prefs.getCurrentClientName()));
        assertEquals(prefs.getCurrentClientGUID(), devicesOf(uid).getAsJsonObject("KidPhone").get("id").getAsString());
        assertNotNull(prefs.getAppPolicy(wizard.getString(R.string.cpv_bat_def_policy_name)));

        // the user of the device: a name the account has, typed with a leading space
        Utils.getFirebaseDatabase(app).getReference().child("users").child(uid).child("acu")
                .setValue(Collections.singletonMap("Bob", "1"));
        idle();
        wizard.findViewById(R.id.registerImClientNameButton).performClick();
        AlertDialog userDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) userDialog.findViewById(R.id.input)).setText(" Bob");
        userDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs.getString(R.string.pref_key_pim_name, null) != null);
        assertEquals("1", devicesOf(uid).getAsJsonObject("KidPhone").get("acu").getAsString());
        idle();
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_google_account), wizard.getTitle());
    }

    @Test
    public void theLauncherPageKeepsThePreviousHomeAppThatLauncherActivityForwardsTo() {
        ComponentName previousHome = new ComponentName("com.other.launcher", "com.other.launcher.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(previousHome);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(previousHome, home);
        grantPermissions(app);
        WizardMainActivity wizard = startWizard();
        next(wizard);
        next(wizard);
        next(wizard);
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_launcher), wizard.getTitle());
        View page = shownPage(wizard).getView();
        page.findViewById(R.id.leaveCurrentLauncher).performClick();
        page.findViewById(R.id.adminPermissionButton).performClick();
        idle();
        PrefUtils local = app.getLocalPrefUtils();
        assertEquals("com.other.launcher,com.other.launcher.Home",
                local.getString(R.string.pref_local_key_default_home_launcher, null));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // the user picks this app as the home app: the wizard comes back
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(WizardMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the home button later
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(previousHome, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void onAParentsDeviceNoPermissionIsNeededTheEnterpriseSignUpAsksForAGoogleAccountAndTheEnrolmentQrIsShared() throws Exception {
        WizardMainActivity wizard = startWizard();
        choose(wizard, Constants.OPERATING_MODE_REMOTE);
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_permissions), wizard.getTitle());
        next(wizard);
        enterClientName(wizard, "Parent");
        waitFor(() -> "Parent".equals(app.getPrefUtils().getCurrentClientName()));
        next(wizard);
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_enterprise), wizard.getTitle());
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());

        // no Google account on the device: the sign-up asks for one, as for an authorization
        while (shadowOf(wizard).getNextStartedActivityForResult() != null) ;
        shownPage(wizard).getView().findViewById(R.id.enterpriseSignupButton).performClick();
        waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", request.intent.getAction());
        assertNull(app.getPrefUtils().getString(R.string.pref_local_key_enterprise_signupUrlName, null));

        // with a Google account, the task builds its Android Management client and stops where Google's
        // authorization can't be had; an error that ends the task fails the test here
        List<Future<?>> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add(Executors.newSingleThreadExecutor().submit(task)));
        shadowOf(AccountManager.get(app)).addAccount(new Account("parent@example.com", "com.google"));
        shownPage(wizard).getView().findViewById(R.id.enterpriseSignupButton).performClick();
        tasks.get(0).get(10, TimeUnit.SECONDS);
        idle();
        assertNull(shadowOf(wizard).getNextStartedActivityForResult());
        assertNull(app.getPrefUtils().getString(R.string.pref_local_key_enterprise_signupUrlName, null));

        // once the enterprise and an enrolment token exist, the next page shares the token's QR picture
        PrefUtils prefs = app.getPrefUtils();
        prefs.put(R.string.pref_local_key_enterprise_enterpriseName, "enterprises/LC01");
        prefs.put(R.string.pref_local_key_emm_enroll_token, "TOKEN1");
        prefs.put(R.string.pref_local_key_emm_enroll_qr, "{\"token\":\"TOKEN1\"}");
        prefs.put(R.string.pref_local_key_emm_enroll_token_expire, "2099-01-01T00:00:00Z");
        prefs.apply();
        controller.pause().resume();
        idle();
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_device_enrolment), wizard.getTitle());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        shownPage(wizard).getView().findViewById(R.id.deviceActivationToEmailButton).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evdevel.apctools.fileprovider", picture.getAuthority());
        assertTrue(picture.getPath().endsWith("/TOKEN1.jpg"));
    }
}
