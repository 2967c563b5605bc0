package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.gcm.TwoDevices.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.TwoDevices;
import com.evdevel.apctools.locker.appselect.AppListElement;
import com.evdevel.apctools.locker.appselect.DomainListElement;
import com.evdevel.apctools.locker.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

/**
 * The parent's view of its client "kid" (TwoDevices), whose data comes over push: the home screen, the usage screen
 * and the policies that it changes for the client.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {

    private MyApplication app;
    private MainLockActivity activity;
    private TwoDevices.ClientDevice kid;

    @Before
    public void parentAndClient() throws Exception {
        TwoDevices devices = new TwoDevices();
        app = devices.app;
        activity = devices.signInParent();
        kid = devices.registerClient(app.getLocalPrefUtils().getUserId());
    }

    /** The client's own state: what its system counts (in this process the devices share the system services). */
    private void useOnClient(String packageName, long minutes) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) kid.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setLastTimeUsed(now).setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(minutes)).build());
    }

    private void setClientBattery(int percent) {
        kid.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The parent picks the client, as from the client list, and gets its data. */
    private void pickClient() throws InterruptedException {
        Utils.setRemoteClient(new Utils.RequestToRemoteContext(activity, app.getDbUser()), app, "kid", "kid-guid",
                app.getLocalPrefUtils(), null);
        waitUntil(() -> app.getPrefUtils().hasRemoteDataCache(), 10000);
    }

    private View screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theParentRefreshesItsHomeScreenAndSeesTheClientsScreenTimeAndBattery() throws Exception {
        useOnClient("com.example.game", 50);
        useOnClient("com.example.maths", 10);
        setClientBattery(42);
        pickClient();
        assertEquals("42%", text(R.id.home_BatteryLevelView));

        useOnClient("com.example.maths", 15);
        setClientBattery(35);
        screen().findViewById(R.id.home_refreshButtonImg).performClick();
        waitUntil(() -> text(R.id.home_BatteryLevelView).equals("35%"), 10000);
        assertEquals("35%", text(R.id.home_BatteryLevelView));
        assertEquals("1h 15m 00s", text(R.id.home_totalScreenTimeView));
        assertEquals("com.example.game", text(R.id.home_mostUsedAppView));
        assertEquals("kid", text(R.id.home_clientNameView));
    }

    @Test
    public void aPolicySavedOnTheParentForTheClientIsAppliedOnTheClient() throws Exception {
        setClientBattery(80);
        pickClient();
        activity.navigateToFragment(4);
        idle();
        ListView policies = screen().findViewById(R.id.policyListView);
        for (int i = 0; i < policies.getChildCount(); i++) {
            TextView row = policies.getChildAt(i).findViewById(R.id.list_item_string);
            if (row.getText().toString().equals(activity.getString(R.string.policy_smart_browser))) {
                row.performClick();
            }
        }
        idle();
        screen().findViewById(R.id.mainPolicySwitch).performClick();
        idle();
        ListView categories = screen().findViewById(R.id.policyUiCategoriesList);
        ((CheckBox) categories.getAdapter().getView(0, null, categories).findViewById(R.id.filterCategorycheckBox)).setChecked(true);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.policy_menu_id_save, 0);

        PrefUtils onClient = new PrefUtils(kid, "default");
        waitUntil(() -> onClient.getAppPolicy("_browser").hasKey("kpe") && !app.getPrefUtils().hasLocalChangesForRemote(), 10000);
        assertEquals("url_cat_adult", onClient.getAppPolicy("_browser").get("kwc", null));
        activity.navigateToFragment(0);
        idle();
        assertNotEquals(View.VISIBLE, screen().findViewById(R.id.warningView).getVisibility());
    }

    @Test
    public void theUsageScreenListsTheClientsMostUsedAppFirst() throws Exception {
        setClientBattery(80);
        useOnClient("com.example.maths", 20);
        useOnClient("com.example.game", 5);
        pickClient();
        // the client plays on; the parent's figures are ten minutes old
        useOnClient("com.example.game", 40);
        PrefUtils client = app.getPrefUtils();
        client.put(R.string.pref_local_key_last_update_from_remote, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
        client.apply();

        activity.navigateToFragment(6);
        idle();
        ListView apps = screen().findViewById(R.id.lvAppList);
        waitUntil(() -> apps.getCount() > 0
                && "com.example.game".equals(((AppListElement) apps.getAdapter().getItem(0)).packageName), 10000);
        assertEquals("com.example.game", ((AppListElement) apps.getAdapter().getItem(0)).packageName);
        assertEquals("com.example.maths", ((AppListElement) apps.getAdapter().getItem(1)).packageName);
    }

    @Test
    public void aClientOfAnOlderVersionSendsItsWebsitesOnRequest() throws Exception {
        setClientBattery(80);
        pickClient();
        new PrefUtils(kid, "default").getBrowserStatsCollector().updateStats("example.org", 300_000);
        // as a client of version 300 reports itself
        PrefUtils client = app.getPrefUtils();
        client.put(R.string.pref_local_key_remote_version, 300);
        client.apply();

        activity.navigateToFragment(3);
        idle();
        ListView sites = screen().findViewById(R.id.lvAppList);
        waitUntil(() -> hasSite(sites, "example.org"), 10000);
        assertTrue(hasSite(sites, "example.org"));
        assertNotNull(client.getLongOrNull(R.string.pref_local_key_last_webdt_upd_from_remt));
    }

    private static boolean hasSite(ListView list, String site) {
        for (int i = 0; i < list.getCount(); i++) {
            if (site.equals(((DomainListElement) list.getAdapter().getItem(i)).packageName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDeletedClientLeavesTheAccountsDevicesAndTheParentsScreens() throws Exception {
        setClientBattery(80);
        pickClient();
        screen().findViewById(R.id.home_deleteClientButtonImg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !app.getPrefUtils().isRemoteClient(), 5000);
        assertFalse(new PrefUtils(app, "kid").hasRemoteDataCache());
        assertEquals(activity.getString(R.string.empty_list_message), text(R.id.warningView));

        MainLockActivity.selectRemoteClient(activity, app, false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ShadowDialog.getLatestDialog(), 5000);
        ListView clients = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, clients.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_remote_client_available_lbl), clients.getAdapter().getItem(0));
    }
}
