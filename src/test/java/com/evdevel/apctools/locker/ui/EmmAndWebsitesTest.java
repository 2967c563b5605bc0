package com.evdevel.apctools.locker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.google.firebase.database.LocalStore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The websites screen and the EMM app screens, driven from MainLockActivity by a signed-in parent whose device is
 * managed (its managed configuration names its EMM device and policy).
 */
@RunWith(RobolectricTestRunner.class)
public class EmmAndWebsitesTest {

    private MainLockActivity activity;

    @Before
    public void signInOnAManagedDeviceWithFreshStore() throws Exception {
        File store = File.createTempFile("store", ".json");
        store.deleteOnExit();
        System.setProperty(LocalStore.FILE_PROPERTY, store.getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle restrictions = new Bundle();
        restrictions.putString("emm_mode_device_name", "device1");
        restrictions.putString("emm_mode_policy_name", "policy1");
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        activity = Robolectric.buildActivity(MainLockActivity.class).setup().get();
        idle();
        click(R.id.link_signup);
        type(R.id.signup_email, "parent@example.com");
        type(R.id.signup_password, "secret1");
        type(R.id.signup_password_repeat, "secret1");
        click(R.id.btn_signup);
        type(R.id.input_email, "parent@example.com");
        type(R.id.input_password, "secret1");
        click(R.id.btn_login);
    }

    private View screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The policy text that the functions stand-in keeps for the signed-in parent. */
    private String storedPolicy(String policyId) {
        String uid = Utils.getFirebaseAuth(activity).getCurrentUser().getUid();
        return LocalStore.apply(root -> LocalStore.child(LocalStore.child(root, "policies"), uid).get(policyId).getAsString());
    }

    @Test
    public void anAppPickedOnTheUninstallScreenIsSentAsBlockedInTheStoredPolicy() {
        Map<String, Object> data = new HashMap<>();
        data.put("authorization", Utils.getFirebaseAuth(activity).getCurrentUser().getUid());
        data.put("policyId", "policy1");
        data.put("policy", "{\"applications\":[{\"packageName\":\"com.example.mail\",\"installType\":\"FORCE_INSTALLED\"}]}");
        FirebaseFunctions.getInstance(null).getHttpsCallable("setPolicy").call(data);
        activity.getPrefUtils().getAppsLockForPolicy().edit().putBoolean("org.example.game", false).commit();

        activity.navigateToFragment(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.apps_menu_emm_uninstall_app);
        idle();
        ListView list = screen().findViewById(R.id.lvAppList);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.emm_menu_id_delete).isVisible());
        menu.performIdentifierAction(R.id.emm_menu_id_delete, 0);
        idle();
        clickOk();

        JsonObject policy = JsonParser.parseString(storedPolicy("policy1")).getAsJsonObject();
        assertEquals("BLOCKED", app(policy, "org.example.game").get("installType").getAsString());
        assertEquals("FORCE_INSTALLED", app(policy, "com.example.mail").get("installType").getAsString());
        assertEquals(activity.getString(R.string.emm_command_sent_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppsFragment);
    }

    private static JsonObject app(JsonObject policy, String packageName) {
        for (com.google.gson.JsonElement app : policy.getAsJsonArray("applications")) {
            if (packageName.equals(app.getAsJsonObject().get("packageName").getAsString())) {
                return app.getAsJsonObject();
            }
        }
        throw new AssertionError("not in the policy: " + packageName);
    }
}
