package com.example.android.wizardpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.firebase.database.LocalStore;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The setup wizard as the settings screen opens it, page by page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SetupWizardTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MyApplication app;
    private ActivityController<WizardMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        System.setProperty(LocalStore.FILE_PROPERTY, folder.newFile().getPath());
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tasks of the pages run on other threads: waits for what they hand back. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the wizard as SettingsFragment does, on the current client's preferences. */
    private WizardMainActivity startWizard() {
        WizardMainActivity.start(app, app, app.getPrefUtils(), Constants.WIZARD_TYPE_FULL);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(WizardMainActivity.class, intent).setup();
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
        app.createUserWithEmailAndPassword("parent@example.com", "secret1");
        app.signInWithEmailAndPassword("parent@example.com", "secret1");
        idle();
        String uid = Utils.getFirebaseAuth(app).getCurrentUser().getUid();
        // a device the account registered before
        Utils.getFirebaseDatabase(app).getReference().child("users").child(uid).child("devices").child("Tablet")
                .setValue(Collections.singletonMap("id", "1"));
        idle();
        WizardMainActivity wizard = startWizard();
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
        idle();
        next(wizard);
        assertEquals(wizard.getString(R.string.wizard_page_google_account), wizard.getTitle());
    }
}
