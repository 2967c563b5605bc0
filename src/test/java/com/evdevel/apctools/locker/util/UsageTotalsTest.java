package com.evdevel.apctools.locker.util;

import static com.evdevel.apctools.AppDriver.useApp;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Today's usage totals, as the policies and the browser statistics count them.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTotalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aDynamicBonusOverAnAppGroupCountsTheTimeOfTheGroupsApps() throws Exception {
        PrefUtils prefs = new PrefUtils(context, "default");
        prefs.getAppsLockForPolicy().edit().putBoolean(".g1(study)", false).commit();
        prefs.addAppToGroup(".g1", "com.edu");
        prefs.addAppToGroup(".g1", "com.dict");
        AppPolicy homework = new AppPolicy(AppPolicy.TYPE_VALUE_BONUS);
        homework.put(AppPolicy.KEY_BONUS_TYPE, AppPolicy.BONUS_TYPE_DYNAMIC);
        homework.put(AppPolicy.KEY_BONUS_VALUE, "60");
        prefs.saveAppPolicy("homework", homework.toString());
        prefs.getAppsLockForPolicy("homework").edit().putBoolean(".g1(study)", true).commit();
        useApp(context, "com.edu", 12);
        useApp(context, "com.dict", 8);
        useApp(context, "com.game", 30);

        AppPolicy.BonusStatusResult bonus = new AppPolicy.BonusStatusResult();
        prefs.getAppPolicy("homework").getBonusStatus(context, prefs, "homework", bonus,
                new PolicyConditionInputData(prefs), new ConditionTrigersContainer());
        assertEquals(20, bonus.mValueMinutes);
    }

    @Test
    public void browserTimeOfTodayAddsUpAndReachesTheParentWithTheWebsitesData() throws Exception {
        PrefUtils child = new PrefUtils(context, "default");
        StatsCollector stats = child.getBrowserStatsCollector();
        stats.updateStats("com.android.chrome", 60_000);
        stats.updateStats("com.android.chrome", 30_000);
        StatsCollector.UsageStatsResultCacheContainer today = new StatsCollector.UsageStatsResultCacheContainer();
        stats.getTodayUsage(today);
        assertEquals(90_000L, (long) today.getMap().get("com.android.chrome"));

        StringBuffer webData = new StringBuffer();
        child.getmDomainCollector().export(true, webData);
        PrefUtils mirror = new PrefUtils(context, "kid");
        mirror.getmDomainCollector().importData(webData.toString());
        StatsCollector.UsageStatsResultCacheContainer mirrored = new StatsCollector.UsageStatsResultCacheContainer();
        mirror.getBrowserStatsCollector().getTodayUsage(mirrored);
        assertEquals(90_000L, (long) mirrored.getMap().get("com.android.chrome"));
    }
}
