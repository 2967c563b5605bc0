package com.evdevel.apctools.locker.lock;

import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.GeofenceTransitionsIntentService;
import com.evdevel.apctools.R;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.evdevel.apctools.locker.util.SiteCategoriesCollector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The lock engine on this device: AppLockService started as the app starts it, the policies
 * stored as the editors store them, the app in front reported by the system's usage events.
 */
@RunWith(RobolectricTestRunner.class)
public class LockEngineTest {
    private final AppDriver driver = new AppDriver();
    private final Application app = driver.app;
    private final PrefUtils prefs = new PrefUtils(app, "default");

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void savePolicy(String name, String condition, String app) throws Exception {
        AppPolicy policy = new AppPolicy(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK);
        policy.addCondition(new JSONObject(condition));
        prefs.saveAppPolicy(name, policy.toString());
        prefs.getAppsLockForPolicy(name).edit().putBoolean(app, true).commit();
    }

    private static String timeWindow(long from, long to) {
        return String.format("{\"t\":\"t\",\"ts\":\"%tR\",\"te\":\"%tR\",\"tr\":\"FREQ=WEEKLY;WKST=MO;"
                + "BYDAY=SU,MO,TU,WE,TH,FR,SA\"}", from, to);
    }

    private void startLockEngine() {
        AppLockService.start(app);
        Robolectric.buildService(AppLockService.class, driver.takeStarted(AppLockService.class, null))
                .create().startCommand(0, 1);
        idle();
    }

    private void bringToFront(String packageName) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent takeLockScreenRequest() {
        return driver.takeStarted(LockService.class, LockService.class.getName() + ".action.lock");
    }

    private List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void enterSecret(String secret) {
        View screen = overlays().get(overlays().size() - 1);
        ((TextView) screen.findViewById(R.id.lock_password)).setText(secret);
        screen.findViewById(R.id.lock_ok).performClick();
    }

    @Test
    public void aTimeWindowPolicyLocksTheAppInFrontInsideTheWindowOnly() throws Exception {
        long now = System.currentTimeMillis();
        long hour = TimeUnit.HOURS.toMillis(1);
        savePolicy("school", timeWindow(now - hour, now + hour), "com.game");
        savePolicy("evening", timeWindow(now + hour, now + 2 * hour), "com.reader");
        startLockEngine();

        bringToFront("com.reader");
        assertNull(takeLockScreenRequest());

        bringToFront("com.game");
        Intent lock = takeLockScreenRequest();
        assertNotNull(lock);
        Robolectric.buildService(LockService.class, lock).create().startCommand(0, 1);
        TextView message = overlays().get(0).findViewById(R.id.lock_message);
        assertEquals(app.getString(R.string.lock_screen_msg), message.getText().toString());
    }

    @Test
    public void theRightQuickUnlockPasswordUnlocksAndAWrongOneDoesNot() {
        LockService.showCreate(app, 1);
        ServiceController<LockService> lockScreen = Robolectric.buildService(LockService.class,
                driver.takeStarted(LockService.class, null)).create().startCommand(0, 1);
        enterSecret("1234");
        enterSecret("1234");
        assertTrue(overlays().isEmpty());

        LockService.show(app, "com.game");
        lockScreen.withIntent(driver.takeStarted(LockService.class, null)).startCommand(0, 2);
        enterSecret("0000");
        assertEquals(1, overlays().size());
        enterSecret("1234");
        assertTrue(overlays().isEmpty());
        assertEquals("com.game", driver.takeStarted(AppLockService.class, AppLockService.ACTION_APP_UNLOCKED)
                .getStringExtra(AppLockService.EXTRA_PACKAGE));
    }

    @Test
    public void aGeofenceTransitionChangesTheStatusOfALocationCondition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        savePolicy("school zone", "{\"t\":\"l\",\"lt\":\"i\",\"lpv\":\"48.1/11.5/100\",\"lmt\":\"0\",\"lde\":\"n\"}",
                "com.game");
        startLockEngine();
        bringToFront("com.game");
        assertNull(takeLockScreenRequest());

        Location atSchool = new Location(LocationManager.GPS_PROVIDER);
        atSchool.setLatitude(48.1);
        atSchool.setLongitude(11.5);
        atSchool.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(atSchool);
        idle();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class,
                driver.takeStarted(GeofenceTransitionsIntentService.class, null)).handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(takeLockScreenRequest());
    }

    @Test
    public void aNetworkConditionPickedFromTheEditorsListLocksTheAppOnThatNetwork() throws Exception {
        // the editor's list has the configured networks' names as the system gives them, in quotes
        savePolicy("home", "{\"t\":\"n\",\"nc\":\"c\",\"nv\":\"\\\"HomeWifi\\\"\"}", "com.game");
        WifiInfo homeWifi = ShadowWifiInfo.newInstance();
        shadowOf(homeWifi).setSSID("HomeWifi");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(homeWifi);
        startLockEngine();
        bringToFront("com.game");
        assertNotNull(takeLockScreenRequest());
    }

    @Test
    public void theSmartBrowserPolicyBlocksASiteWithOneOfItsCustomKeywordsInTheAddress() {
        // as the smart-browser editor saves "Custom keywords" with "casino, poker"
        AppPolicy browser = prefs.getAppPolicy("_browser");
        browser.put(AppPolicy.KEY_POLICY_STATE_ENABLED, "");
        browser.put(AppPolicy.KEY_WEB_FILTER_CONDITIONS, "url_cat_custom_keywords");
        browser.put(AppPolicy.KEY_WEB_FILTER_KEYWORDS, "casino, poker");
        prefs.saveAppPolicy("_browser", browser.toString());
        prefs.getmDomainCollector().addPolicyForPackage("_browser", "");
        // the categories that the lookup service (not reachable here) gave the sites before
        SiteCategoriesCollector lookups = new SiteCategoriesCollector(app, prefs.getCurrentClientName());
        lookups.addSiteCategory("bigcasino.example", new String[]{"url_cat_games"});
        lookups.addSiteCategory("school.example", new String[]{"url_cat_games"});

        AccessibilityLockService service = Robolectric.setupService(AccessibilityLockService.class);
        BrowserTracker tracker = new BrowserTracker(service, new PrefUtils(service, PrefUtils.PREF_FILE_CLIENT_DEFAULT));
        tracker.showSite("school.example");
        idle();
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        tracker.showSite("bigcasino.example");
        idle();
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(app.getString(R.string.website_blocked_msg), ShadowToast.getTextOfLatestToast());
    }
}
