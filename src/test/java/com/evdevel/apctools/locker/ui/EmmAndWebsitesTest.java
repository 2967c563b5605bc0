package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.database.LocalStore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sysworker.SysWorker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The websites screen and the EMM app screens, driven from MainLockActivity by a signed-in parent on a device that is
 * managed (its managed configuration names its EMM device and policy) and registered as a client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EmmAndWebsitesTest {

    private final AppDriver driver = new AppDriver();
    private MainLockActivity activity;

    @Before
    public void startOnAManagedDevice() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        manageWith("policy1");
        // registered as a client by the setup wizard
        PrefUtils device = new PrefUtils(driver.app, "default");
        device.setCurrentClientName("kid");
        device.apply();
        activity = driver.start();
    }

    private static void manageWith(String policyName) {
        Bundle restrictions = new Bundle();
        restrictions.putString("emm_mode_device_name", "device1");
        restrictions.putString("emm_mode_policy_name", policyName);
        shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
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
    public void appsPickedOnTheUninstallScreenAreSentAsBlockedInTheStoredPolicy() {
        driver.signUpAndIn();
        Map<String, Object> data = new HashMap<>();
        data.put("authorization", Utils.getFirebaseAuth(activity).getCurrentUser().getUid());
        data.put("policyId", "policy1");
        data.put("policy", "{\"applications\":[{\"packageName\":\"com.example.mail\",\"installType\":\"FORCE_INSTALLED\"},"
                + "{\"packageName\":\"org.example.game\",\"installType\":\"AVAILABLE\"}]}");
        FirebaseFunctions.getInstance(null).getHttpsCallable("setPolicy").call(data);
        activity.getPrefUtils().getAppsLockForPolicy().edit().putBoolean("org.example.game", false)
                .putBoolean("org.example.chat", false).commit();

        activity.navigateToFragment(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.apps_menu_emm_uninstall_app);
        idle();
        ListView list = driver.view(R.id.lvAppList);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.emm_menu_id_delete).isVisible());
        menu.performIdentifierAction(R.id.emm_menu_id_delete, 0);
        idle();
        clickOk();

        JsonObject policy = JsonParser.parseString(storedPolicy("policy1")).getAsJsonObject();
        assertEquals(3, policy.getAsJsonArray("applications").size());
        assertEquals("BLOCKED", app(policy, "org.example.game").get("installType").getAsString());
        assertEquals("BLOCKED", app(policy, "org.example.chat").get("installType").getAsString());
        assertEquals("FORCE_INSTALLED", app(policy, "com.example.mail").get("installType").getAsString());
        assertEquals(activity.getString(R.string.emm_command_sent_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppsFragment);
    }

    @Test
    public void anAppSentFromTheInstallScreenWithoutAStoredPolicyGetsTheError() {
        driver.signUpAndIn();
        activity.navigateToFragment(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.apps_menu_emm_install_app);
        idle();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.emm_menu_id_add_app_id, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextInputLayout) shadowOf(dialog).getView()).getEditText().setText("com.example.maps");
        clickOk();
        driver.click(R.id.buttonEmmAppInstall);

        assertEquals(activity.getString(R.string.warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("NOT_FOUND: no policy policy1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void anAppPickedOnTheSelfInstallScreenStaysPendingAfterAFailedSendAndGoesOutOnTheNext() {
        driver.signUpAndIn();
        activity.navigateToFragment(1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.apps_menu_emm_self_install_app);
        idle();
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.emm_menu_id_add_app_id, 0);
        idle();
        ((TextInputLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getEditText().setText("com.example.maps");
        clickOk();
        driver.click(R.id.buttonEmmAppInstall);
        assertEquals("NOT_FOUND: no policy policy1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickOk();

        Map<String, Object> data = new HashMap<>();
        data.put("authorization", Utils.getFirebaseAuth(activity).getCurrentUser().getUid());
        data.put("policyId", "policy1");
        data.put("policy", "{}");
        FirebaseFunctions.getInstance(null).getHttpsCallable("setPolicy").call(data);
        driver.click(R.id.buttonEmmAppInstall);
        JsonObject policy = JsonParser.parseString(storedPolicy("policy1")).getAsJsonObject();
        assertEquals("AVAILABLE", app(policy, "com.example.maps").get("installType").getAsString());
    }

    @Test
    public void aChangedManagedConfigurationNamesTheDevicesNewPolicy() {
        driver.signUpAndIn();
        assertEquals("policy1", activity.getPrefUtils().getString(R.string.pref_key_emm_policy_name));
        manageWith("policy2");
        activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
        assertEquals("policy2", activity.getPrefUtils().getString(R.string.pref_key_emm_policy_name));
        // a second change, once the device name is registered
        manageWith("policy3");
        activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        idle();
        assertEquals("policy3", activity.getPrefUtils().getString(R.string.pref_key_emm_policy_name));
    }

    @Test
    public void aDeviceOnATemporaryPolicyAsksTheWorkerForItsPolicy() throws Exception {
        manageWith("temp_policy1");
        SysWorker.start();
        driver.signUpAndIn();
        // as the setup wizard does once it has registered the device for the signed-in account
        activity.getMyApplication().checkEmmPolicyActivation();
        AppDriver.waitUntil(() -> !SysWorker.received().isEmpty(), 2000);
        JSONObject request = new JSONObject(SysWorker.received().get(0)).getJSONObject("data");
        assertEquals(activity.getString(R.string.push_type_emm), request.getString(activity.getString(R.string.push_key_type)));
        assertEquals("temp_policy1", request.getString(activity.getString(R.string.push_data_emm_temp_policy_name)));
        assertEquals(AppDriver.EMAIL, request.getString(activity.getString(R.string.push_data_emm_mxs_account_name)));
        assertEquals("kid", request.getString(activity.getString(R.string.push_data_emm_client_name)));
    }

    private ListView openWebsites() {
        driver.openFromDrawer(R.string.fragment_title_websites);
        return driver.view(R.id.lvAppList);
    }

    /** The position of the row that shows text, -1 if none. */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.app_list_Name, R.id.app_list_NameWithPolicy}) {
                TextView name = list.getChildAt(i).findViewById(id);
                if (name.getVisibility() == View.VISIBLE && text.contentEquals(name.getText())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void choose(String menuItem) {
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menuItem.contentEquals(((MenuItem) menu.getItemAtPosition(i)).getTitle())) {
                menu.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    @Test
    public void aVisitedSiteGetsAPolicyAndIsAddedToANewGroup() {
        driver.signUpAndIn();
        PrefUtils prefUtils = activity.getPrefUtils();
        prefUtils.saveAppPolicy("homework", new AppPolicy(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK).toString());
        prefUtils.getBrowserStatsCollector().updateStats("example.com", TimeUnit.MINUTES.toSeconds(5));
        ListView list = openWebsites();

        int site = row(list, "example.com");
        list.performItemClick(list.getChildAt(site), site, 0);
        choose(activity.getString(R.string.menu_policy));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        clickOk();
        assertTrue(prefUtils.getmDomainCollector().getAppsLockForPolicy("homework").getBoolean("example.com", false));
        assertEquals("homework", ((TextView) list.getChildAt(site).findViewById(R.id.app_list_policyNames)).getText().toString());

        View addGroup = list.getChildAt(row(list, activity.getString(R.string.new_website_other_tit))).findViewById(R.id.add_group_button);
        assertEquals(View.VISIBLE, addGroup.getVisibility());
        addGroup.performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("school");
        clickOk();
        clickOk();
        site = row(list, "example.com");
        list.performItemClick(list.getChildAt(site), site, 0);
        choose(activity.getString(R.string.menu_group));
        RadioGroup groups = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio_group);
        for (int i = 0; i < groups.getChildCount(); i++) {
            ((RadioButton) groups.getChildAt(i)).setChecked("school".contentEquals(((RadioButton) groups.getChildAt(i)).getText()));
        }
        clickOk();
        String school = prefUtils.getmDomainCollector().getFileNameForGroup("school");
        assertTrue(prefUtils.getmDomainCollector().getGroupStorageForName(school).contains("example.com"));
        int header = row(list, "school");
        assertEquals(header + 1, row(list, "example.com"));
        assertEquals(View.GONE, list.getChildAt(header).findViewById(R.id.emptyNoteListField).getVisibility());
    }

    @Test
    public void aSitesRecordedMinutesShowAndStayOnARedraw() {
        driver.signUpAndIn();
        // as BrowserTracker records 9 minutes on the site
        activity.getPrefUtils().getBrowserStatsCollector().updateStats("example.com", TimeUnit.MINUTES.toSeconds(9));
        ListView list = openWebsites();
        String shown = activity.getString(R.string.time_lbl) + "0h 9m";
        assertEquals(shown, ((TextView) list.getChildAt(row(list, "example.com")).findViewById(R.id.domain_list_time)).getText().toString());
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idle();
        assertEquals(shown, ((TextView) list.getChildAt(row(list, "example.com")).findViewById(R.id.domain_list_time)).getText().toString());
    }

    @Test
    public void anInvalidWebsiteAddressIsRefusedAndAValidOneJoinsTheGroupByItsHost() {
        driver.signUpAndIn();
        ListView list = openWebsites();
        list.getChildAt(row(list, activity.getString(R.string.website_blacklist_tit))).findViewById(R.id.app_list_menu_button).performClick();
        choose(activity.getString(R.string.menu_add_site));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = ((TextInputLayout) shadowOf(dialog).getView()).getEditText();
        address.setText("not a website");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.website_err), address.getError().toString());
        SharedPreferences blocked = activity.getPrefUtils().getmDomainCollector().getGroupStorageForName(9223372036854765807L);
        assertTrue(blocked.getAll().isEmpty());

        address.setText("https://www.example.org/news");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singleton("www.example.org"), blocked.getAll().keySet());
        assertEquals(row(list, activity.getString(R.string.website_blacklist_tit)) + 1, row(list, "www.example.org"));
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
