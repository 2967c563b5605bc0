package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.idle;
import static com.evdevel.apctools.AppDriver.setBattery;
import static com.evdevel.apctools.AppDriver.useApp;
import static com.evdevel.apctools.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.TwoDevices;
import com.evdevel.apctools.locker.appselect.AppListElement;
import com.evdevel.apctools.locker.appselect.DomainListElement;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.policywizardpager.wizardpager.PolicyWizardMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The parent's view of its client "kid" (TwoDevices), whose data comes over push: the home screen, the usage screen
 * and the policies that it changes for the client. In this process the devices share the system services, so what
 * the client's system counts is set on the client's context.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteClientTest {

    private final TwoDevices devices = new TwoDevices();
    private final MyApplication app = devices.app;
    private MainLockActivity activity;
    private TwoDevices.ClientDevice kid;

    @Before
    public void parentAndClient() throws Exception {
        activity = devices.signInParent();
        kid = devices.registerClient(app.getLocalPrefUtils().getUserId());
    }

    /** The parent picks the client, as from the client list, and gets its data. */
    private void pickClient() throws InterruptedException {
        Utils.setRemoteClient(new Utils.RequestToRemoteContext(activity, app.getDbUser()), app, "kid", "kid-guid",
                app.getLocalPrefUtils(), null);
        waitUntil(() -> app.getPrefUtils().hasRemoteDataCache(), 10000);
    }

    private String text(int id) {
        return ((TextView) devices.view(id)).getText().toString();
    }

    @Test
    public void theParentRefreshesItsHomeScreenAndSeesTheClientsScreenTimeAndBattery() throws Exception {
        useApp(kid, "com.example.game", 50);
        useApp(kid, "com.example.maths", 10);
        setBattery(kid, 42);
        pickClient();
        assertEquals("42%", text(R.id.home_BatteryLevelView));

        useApp(kid, "com.example.maths", 15);
        setBattery(kid, 35);
        devices.view(R.id.home_refreshButtonImg).performClick();
        waitUntil(() -> text(R.id.home_BatteryLevelView).equals("35%"), 10000);
        assertEquals("35%", text(R.id.home_BatteryLevelView));
        assertEquals("1h 15m 00s", text(R.id.home_totalScreenTimeView));
        assertEquals("com.example.game", text(R.id.home_mostUsedAppView));
        assertEquals("kid", text(R.id.home_clientNameView));
        assertEquals("", text(R.id.home_wifiConnectionView)); // the client is on no Wi-Fi
    }

    /** The browser policy's categories, as the parent's editor stores them for the client and the client has them. */
    @Test
    public void aPolicySavedOnTheParentForTheClientIsAppliedOnTheClient() throws Exception {
        setBattery(kid, 80);
        pickClient();
        activity.navigateToFragment(4);
        idle();
        ListView policies = devices.view(R.id.policyListView);
        for (int i = 0; i < policies.getChildCount(); i++) {
            TextView row = policies.getChildAt(i).findViewById(R.id.list_item_string);
            if (row.getText().toString().equals(activity.getString(R.string.policy_smart_browser))) {
                row.performClick();
            }
        }
        idle();
        devices.click(R.id.mainPolicySwitch);
        ListView categories = devices.view(R.id.policyUiCategoriesList);
        ((CheckBox) categories.getAdapter().getView(0, null, categories).findViewById(R.id.filterCategorycheckBox)).setChecked(true);
        ((CheckBox) categories.getAdapter().getView(2, null, categories).findViewById(R.id.filterCategorycheckBox)).setChecked(true);
        // switched off and on again before saving
        devices.click(R.id.mainPolicySwitch);
        devices.click(R.id.mainPolicySwitch);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.policy_menu_id_save, 0);
        idle();
        assertTrue(devices.screen() instanceof PolicyListTabFragment);
        AppPolicy stored = app.getPrefUtils().getAppPolicy("_browser");
        assertTrue(stored.hasKey("kpe"));
        assertEquals(categories("url_cat_adult;url_cat_games"), categories(stored.get("kwc", "")));

        PrefUtils onClient = new PrefUtils(kid, "default");
        waitUntil(() -> onClient.getAppPolicy("_browser").hasKey("kpe") && !app.getPrefUtils().hasLocalChangesForRemote(), 10000);
        assertEquals(categories("url_cat_adult;url_cat_games"), categories(onClient.getAppPolicy("_browser").get("kwc", null)));
        activity.navigateToFragment(0);
        idle();
        assertNotEquals(View.VISIBLE, devices.view(R.id.warningView).getVisibility());
    }

    /** The wizard saves the policy, tells of the change, then assigns it to the whole screen. */
    @Test
    public void aPolicyMadeInTheWizardForTheClientReachesItWithItsWholeScreenAssignment() throws Exception {
        setBattery(kid, 80);
        pickClient();
        PolicyWizardMainActivity wizard = devices.startPolicyWizard();
        ViewPager pager = wizard.findViewById(R.id.pager);
        // description, policy type (screen time), restriction mode (whole device), name, conditions, summary
        for (int page = 0; page < 6; page++) {
            if (page == 3) {
                ((EditText) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()
                        .findViewById(R.id.pwizard_policyNameEditText)).setText("Homework");
                idle();
            }
            wizard.findViewById(R.id.next_button).performClick();
            idle();
        }
        assertTrue(wizard.isFinishing());
        assertTrue(app.getPrefUtils().getAppsLockForPolicy("Homework").getBoolean(".g0(Screen)", false));

        PrefUtils onClient = new PrefUtils(kid, "default");
        waitUntil(() -> onClient.hasAppPolicy("Homework") && !app.getPrefUtils().hasLocalChangesForRemote(), 10000);
        assertTrue(onClient.getAppsLockForPolicy("Homework").getBoolean(".g0(Screen)", false));
        assertTrue(app.getPrefUtils().getAppsLockForPolicy("Homework").getBoolean(".g0(Screen)", false));
    }

    private static Set<String> categories(String list) {
        return new HashSet<>(Arrays.asList(list.split(";")));
    }

    @Test
    public void theUsageScreenListsTheClientsMostUsedAppFirst() throws Exception {
        setBattery(kid, 80);
        useApp(kid, "com.example.maths", 20);
        useApp(kid, "com.example.game", 5);
        pickClient();
        // the client plays on; the parent's figures are ten minutes old
        useApp(kid, "com.example.game", 40);
        PrefUtils client = app.getPrefUtils();
        client.put(R.string.pref_local_key_last_update_from_remote, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10));
        client.apply();

        activity.navigateToFragment(6);
        idle();
        ListView apps = devices.view(R.id.lvAppList);
        waitUntil(() -> apps.getCount() > 0
                && "com.example.game".equals(((AppListElement) apps.getAdapter().getItem(0)).packageName), 10000);
        assertEquals("com.example.game", ((AppListElement) apps.getAdapter().getItem(0)).packageName);
        assertEquals("com.example.maths", ((AppListElement) apps.getAdapter().getItem(1)).packageName);
    }

    @Test
    public void aClientOfAnOlderVersionSendsItsWebsitesOnRequest() throws Exception {
        setBattery(kid, 80);
        pickClient();
        new PrefUtils(kid, "default").getBrowserStatsCollector().updateStats("example.org", 300_000);
        // as a client of version 300 reports itself
        PrefUtils client = app.getPrefUtils();
        client.put(R.string.pref_local_key_remote_version, 300);
        client.apply();

        activity.navigateToFragment(3);
        idle();
        ListView sites = devices.view(R.id.lvAppList);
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
        setBattery(kid, 80);
        pickClient();
        devices.view(R.id.home_deleteClientButtonImg).performClick();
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
