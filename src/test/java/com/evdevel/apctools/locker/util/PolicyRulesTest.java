package com.evdevel.apctools.locker.util;

import static com.evdevel.apctools.AppDriver.setBattery;
import static com.evdevel.apctools.AppDriver.useApp;
import static org.junit.Assert.*;

import android.content.Context;

import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The rules the lock and bonus jobs rest on, with policies stored and read through PrefUtils as
 * the app stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyRulesTest {
    private static final String EVERY_DAY = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    private Context context;
    private PrefUtils prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new PrefUtils(context, "default");
    }

    private void savePolicy(String name, String type, String... conditions) throws Exception {
        AppPolicy policy = new AppPolicy(type);
        policy.put(AppPolicy.KEY_CONDITIONS_WHEN_TO_APPLY, AppPolicy.CONDITIONS_VALUE_APPLY_WHEN_ALL);
        for (String condition : conditions) {
            policy.addCondition(new JSONObject(condition));
        }
        prefs.saveAppPolicy(name, policy.toString());
    }

    /** As the policy editor's test run: today's usage of the policy's apps, the given network. */
    private int lockStatus(String name, String network, ConditionTrigersContainer triggers) {
        PolicyConditionInputData input = new PolicyConditionInputData(prefs);
        input.network = network;
        java.util.Map<String, Long> usage = prefs.getTodayUsage(new PrefUtils.UsageStatsResultCacheContainer());
        for (String app : prefs.getAppsLockForPolicy(name).getAll().keySet()) {
            input.usageMinuts += TimeUnit.MILLISECONDS.toMinutes(usage.containsKey(app) ? usage.get(app) : 0);
        }
        return prefs.getAppPolicy(name).getPolicyLockStatus(context, input, triggers);
    }

    private static long todayAt(int hour, int minute, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void timeUsageNetworkAndBatteryConditionsTogetherLockAndSetTheNextCheck() throws Exception {
        String usage = "{\"t\":\"u\",\"uh\":\"30\"}";
        String network = "{\"t\":\"n\",\"nc\":\"c\",\"nv\":\"HomeWifi\"}";
        String battery = "{\"t\":\"b\",\"btv\":\"30\"}";
        // A window from an hour ago to an hour ahead (across midnight as the time of day needs).
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 1);
        savePolicy("school", AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK, String.format("{\"t\":\"t\",\"ts\":\"%tR\",\"te\":\"%tR\",\"tr\":\"%s\"}",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1), end, EVERY_DAY), usage, network, battery);
        prefs.getAppsLockForPolicy("school").edit().putBoolean("com.game", true).commit();
        useApp(context, "com.game", 45);
        setBattery(context, 20);

        ConditionTrigersContainer triggers = new ConditionTrigersContainer();
        assertEquals(AppPolicy.CONDITION_STATUS_LOCKED, lockStatus("school", "HomeWifi", triggers));
        assertEquals(end.getTimeInMillis(), (Long) triggers.mTimeTrigger.value, 60_000);
        assertEquals(0, triggers.mUsageTriggers.get(0).longValue);
        assertEquals(30, triggers.mBatteryTestLevel);

        assertEquals(AppPolicy.CONDITION_STATUS_UNLOCKED, lockStatus("school", "Neighbour", new ConditionTrigersContainer()));
        setBattery(context, 50);
        assertEquals(AppPolicy.CONDITION_STATUS_UNLOCKED, lockStatus("school", "HomeWifi", new ConditionTrigersContainer()));
        setBattery(context, 20);

        // Under the limit: not locked, and the minutes left are the usage trigger.
        prefs.getAppsLockForPolicy("school").edit().clear().putBoolean("com.reader", true).commit();
        useApp(context, "com.reader", 10);
        triggers = new ConditionTrigersContainer();
        assertEquals(AppPolicy.CONDITION_STATUS_UNLOCKED, lockStatus("school", "HomeWifi", triggers));
        assertEquals(20, triggers.mUsageTriggers.get(0).longValue);

        // A window of tomorrow only: not locked, checked again when it starts.
        int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
        savePolicy("school", AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK, "{\"t\":\"t\",\"ts\":\"08:00\",\"te\":\"12:00\",\"tr\":\""
                + "FREQ=WEEKLY;WKST=MO;BYDAY=" + new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[tomorrow] + "\"}");
        triggers = new ConditionTrigersContainer();
        assertEquals(AppPolicy.CONDITION_STATUS_UNLOCKED, lockStatus("school", "HomeWifi", triggers));
        assertEquals(todayAt(8, 0, 1), (Long) triggers.mTimeTrigger.value, 60_000);
    }

    @Test
    public void bonusPoliciesAddTheirTimeToTheUsageLimit() throws Exception {
        // A dynamic bonus grants the time spent in its own apps today, up to its value.
        AppPolicy homework = new AppPolicy(AppPolicy.TYPE_VALUE_BONUS);
        homework.put(AppPolicy.KEY_BONUS_TYPE, AppPolicy.BONUS_TYPE_DYNAMIC);
        homework.put(AppPolicy.KEY_BONUS_VALUE, "20");
        prefs.saveAppPolicy("homework", homework.toString());
        prefs.getAppsLockForPolicy("homework").edit().putBoolean("com.edu", true).commit();
        useApp(context, "com.edu", 12);
        AppPolicy quickBonus = prefs.getAppPolicy("_qbonus");
        quickBonus.put(AppPolicy.KEY_BONUS_VALUE, "10");
        prefs.saveAppPolicy("_qbonus", quickBonus.toString());

        AppPolicy.BonusStatusResult bonus = new AppPolicy.BonusStatusResult();
        ConditionTrigersContainer triggers = new ConditionTrigersContainer();
        prefs.getAppPolicy("homework").getBonusStatus(context, prefs, "homework", bonus,
                new PolicyConditionInputData(prefs), triggers);
        assertEquals(12, bonus.mValueMinutes);
        assertEquals(AppPolicy.BONUS_TYPE_DYNAMIC, bonus.mStatus);
        assertTrue((Long) triggers.mTimeTrigger.value <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
        prefs.getAppPolicy("_qbonus").getBonusStatus(context, prefs, "_qbonus", bonus,
                new PolicyConditionInputData(prefs), triggers);
        assertEquals(22, bonus.mValueMinutes);

        // 30 minutes and both bonuses make 52: 45 minutes of play stay allowed, 10 more do not.
        savePolicy("games", AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK, "{\"t\":\"u\",\"uh\":\"30\",\"bv\":\"homework,_qbonus\"}");
        prefs.getAppsLockForPolicy("games").edit().putBoolean("com.game", true).commit();
        useApp(context, "com.game", 45);
        assertEquals(AppPolicy.CONDITION_STATUS_UNLOCKED, lockStatus("games", null, new ConditionTrigersContainer()));
        useApp(context, "com.game", 10);
        assertEquals(AppPolicy.CONDITION_STATUS_LOCKED, lockStatus("games", null, new ConditionTrigersContainer()));
    }

    @Test
    public void websiteGroupsAndPoliciesSurviveBackupAndRestore() throws Exception {
        DomainCollectorPrefUtils web = prefs.getmDomainCollector();
        web.addGroup("news");
        String newsFile = web.getFileNameForGroup("news");
        web.addAppToGroup(newsFile, "news.example");
        prefs.saveAppPolicy("school", new AppPolicy(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK).toString());
        web.addPolicyForPackage("school", "games.example");
        HashMap<String, Long> sections = new HashMap<>();
        for (String section : new String[]{"appd", "app_plc", "web", "msg_rcrd"}) {
            sections.put(section, Long.MAX_VALUE);
        }
        String backup = PrefUtils.exportAll(prefs, sections, null, null).toString();

        web.deleteGroup("news");
        web.removePolicyForPackage("school", "games.example");
        prefs.removeAppPolicy("school");
        assertNull(web.getFileNameForGroup("news"));

        PrefUtils.importAll(prefs, JsonParser.parseString(backup).getAsJsonObject(), true);
        assertEquals(newsFile, web.getFileNameForGroup("news"));
        assertTrue(web.getGroupStorageForName(newsFile).contains("news.example"));
        assertTrue(web.getAppsLockForPolicy("school").getBoolean("games.example", false));
        assertEquals(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK, prefs.getAppPolicyType("school", null));
    }
}
