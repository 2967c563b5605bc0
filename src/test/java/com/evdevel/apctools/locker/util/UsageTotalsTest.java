package com.evdevel.apctools.locker.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.TimeUnit;

/**
 * Today's usage totals, as the policies and the browser statistics count them.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTotalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setUsageToday(String packageName, long minutes) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setTotalTimeInForeground(TimeUnit.MINUTES.toMillis(minutes)).build());
    }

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
        setUsageToday("com.edu", 12);
        setUsageToday("com.dict", 8);
        setUsageToday("com.game", 30);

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
