/*
 * Tracks how much each app is used, keeping one SharedPreferences file per day of the week for
 * each client name. Each file carries the day of year it belongs to under STATS_DAY_OF_YEAR_KEY.
 * updateStats clears a file that was last written on an earlier day before adding to it, and
 * getUsage skips any file whose stored day does not match the requested date. Across a range of
 * dates, getUsage adds the values into a UsageStatsResultCacheContainer. export and importStats
 * move the last seven days as a JSON array whose index 0 is today.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StatsCollector {

  public static final String PREF_FILE_CLIENT_DEFAULT = "default";
  private static final String PREF_FILE_STATS = "com.evdevel.stats.collector";
  public static final String MASTER_POLICY_NAME = "";

  public static final String STATS_DAY_OF_YEAR_KEY = "";
  private SharedPreferences mStats;

  private final String prefFileName;

  public Context getContext() {
    return mContext;
  }

  private Context mContext;

  private SharedPreferences.Editor mStatsEditor;
  /**
   * Starts at -1 so that the first updateStats call always opens a file.
   */
  private int mStatsWeekIndex = -1;
  /**
   * Reused across calls so that each update does not create a new Calendar.
   */
  private Calendar mUpdateStatsCal;
  /**
   * For example, weekDay 2 and client "default" give "com.evdevel.stats.collector2-default".
   */
  private String getStatsFileName(int weekDay) {
    return PREF_FILE_STATS + weekDay + "-" + prefFileName;
  }

  public StatsCollector(Context context, String prefFileName) {
    mContext = context;
    this.prefFileName = prefFileName;
  }

  /**
   * Element 0 of the interval is the start and element 1 the end. Totals are added to whatever
   * result already holds, because nothing here resets it.
   */
  public void getTodayUsage(UsageStatsResultCacheContainer result) {
    Resources resources = mContext.getResources();
    long[] interval = Utils.timePeriodToArray(resources.getString(R.string.str_today), resources);
    getUsage(interval[0], interval[1], result);
  }

  public JsonArray export() {
    UsageStatsResultCacheContainer result = new UsageStatsResultCacheContainer();
    JsonArray weekly = new JsonArray();
    Gson gson = Utils.getGson();
    Calendar calendar;
    // Each pass builds a fresh Calendar from now, so i counts days back from today: 0 is today and
    // 6 is six days ago.
    for (int i = 0; i < 7; i++) {
      calendar = Calendar.getInstance();
      calendar.add(Calendar.DAY_OF_YEAR, -i);
      // Cleared before each day so every array element holds a single day's totals; a day whose
      // file is stale adds an empty object.
      result.reset();
      getUsage(calendar, result);
      weekly.add(gson.toJsonTree(result.getMap()));
    }

    return weekly;
  }

  /**
   * Expects the array in export order, with index 0 for today. A day's file can only be read back
   * by getUsage if its imported entries include STATS_DAY_OF_YEAR_KEY with that day's day of year.
   */
  public void importStats(JsonArray archive) {
    Gson gson = Utils.getGson();
    Calendar calendar;
    for (int i = 0; i < 7; i++) {
      try {
        calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -i);
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
        SharedPreferences.Editor mStatsEditor = mContext.getSharedPreferences(getStatsFileName(weekDay), 0).edit();
        // Editor.clear is applied before the puts in the same edit, whatever order they are called
        // in, so the file ends up holding exactly the archived entries.
        mStatsEditor.clear();
        HashMap<String, Long> input = gson.fromJson(archive.get(i), new TypeToken<HashMap<String, Long>>() {
        }.getType());
        Set<String> keys = input.keySet();
        for (String key : keys) {
          mStatsEditor.putLong(key, input.get(key));
        }
        mStatsEditor.apply();

      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
  }

  public void updateStats(String packageName, long value) {
    updateStats(packageName, value, true);
  }

  /**
   * When increase is true, value is added to the app's stored total; when false, it replaces that
   * total. For example, a stored 300 plus a value of 60 gives 360.
   */
  public void updateStats(String packageName, long value, boolean increase) {
    if (mUpdateStatsCal == null) {
      mUpdateStatsCal = Calendar.getInstance();
    }
    mUpdateStatsCal.clear();
    mUpdateStatsCal.setTimeInMillis(System.currentTimeMillis());
    int newWeekIndex = mUpdateStatsCal.get(Calendar.DAY_OF_WEEK);
    // Becomes true on the first call and whenever the day of the week has changed since the last
    // call.
    if (newWeekIndex != mStatsWeekIndex || mStatsEditor == null) {
      mStatsWeekIndex = newWeekIndex;
      if (mStatsEditor != null) {
        // Commits the previous day's pending edits synchronously before the editor is replaced.
        mStatsEditor.commit();
      }
      mStats = mContext.getSharedPreferences(getStatsFileName(newWeekIndex), 0);
      mStatsEditor = mStats.edit();
      long lastKnownYear;
      try {
        lastKnownYear = mStats.getLong(STATS_DAY_OF_YEAR_KEY, -1);
      } catch (ClassCastException ex) {
        // Falls back to getInt because SharedPreferences throws ClassCastException when the stored
        // marker is an int rather than a long.
        lastKnownYear = mStats.getInt(STATS_DAY_OF_YEAR_KEY, -1);
      }

      // the week day file still holds an older day: start it anew
      if (lastKnownYear == -1 || lastKnownYear != mUpdateStatsCal.get(Calendar.DAY_OF_YEAR)) {

        // Clearing drops the totals left from the same weekday a week or more ago. The commit is
        // synchronous, so the reset is stored before any new totals are added.
        mStatsEditor.clear();
        mStatsEditor.putLong(STATS_DAY_OF_YEAR_KEY, mUpdateStatsCal.get(Calendar.DAY_OF_YEAR));
        mStatsEditor.commit();
      }

    }
    if (increase) {
      // Reads the in-memory value, which already includes any earlier edit applied through
      // mStatsEditor.
      value += mStats.getLong(packageName, 0);
    }
    mStatsEditor.putLong(packageName, value);
    mStatsEditor.apply();
  }


  public void clear() {

  }
  /**
   * Walks calendar days from the start day to the end day, both included, comparing year first and
   * then day of year. For example, Dec 30 to Jan 2 covers four days. Dates in a longer range share
   * a weekday file, but the day-of-year check lets that file count only for its own date.
   */
  public void getUsage(long startTime, long endTime, UsageStatsResultCacheContainer container) {
    Calendar calStart = Calendar.getInstance();
    calStart.setTimeInMillis(startTime);
    Calendar calEnd = Calendar.getInstance();
    calEnd.setTimeInMillis(endTime);
    while (calStart.get(Calendar.YEAR) < calEnd.get(Calendar.YEAR)
        || (calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
        && calStart.get(Calendar.DAY_OF_YEAR) <= calEnd.get(Calendar.DAY_OF_YEAR))) {
      getUsage(calStart, container);
      calStart.add(Calendar.DAY_OF_MONTH, 1);
    }
  }

  /**
   * Adds every entry in the day's file to the container's totals, so a package seen on several
   * days gets their sum.
   */
  public void getUsage(Calendar day, UsageStatsResultCacheContainer container) {
    int weekDay = day.get(Calendar.DAY_OF_WEEK);
    SharedPreferences userUsageStats = mContext.getSharedPreferences(getStatsFileName(weekDay), 0);
    long lastKnownYear;
    try {
      lastKnownYear = userUsageStats.getLong(STATS_DAY_OF_YEAR_KEY, -1);
    } catch (ClassCastException ex) {
      lastKnownYear = userUsageStats.getInt(STATS_DAY_OF_YEAR_KEY, -1);
    }
    if (lastKnownYear == day.get(Calendar.DAY_OF_YEAR)) {
      for (Map.Entry<String, ?> entry : userUsageStats.getAll().entrySet()) {
        Long value = container.map.get(entry.getKey());
        long previousValue = 0;
        if (value != null) {
          previousValue = value.longValue();
        }
        // Assumes each stored value is a Long; any other type throws ClassCastException here.
        long duration = (Long) entry.getValue();
        duration += previousValue;
        container.map.put(entry.getKey(), duration);
      }
    }
  }

  public String getPrefFileName() {
    return prefFileName;
  }

  public boolean isRemoteClient() {
    return !PREF_FILE_CLIENT_DEFAULT.equals(prefFileName);
  }

  /**
   * Holds package totals in map, together with the time window the results were filled for; in the
   * code shown, that window is only ever set to zero by reset.
   */
  public static class UsageStatsResultCacheContainer {
    long startTime;
    long endTime;
    public HashMap<String, Long> getMap() {
      return map;
    }

    HashMap<String, Long> map;

    public UsageStatsResultCacheContainer() {
      map = new HashMap<>();
    }

    /**
     * Clamps an end time in the future to now and logs how far ahead it was. The cache is valid
     * when the start is within 1 s and the end within 60 s of the stored window; for example, a
     * stored end of 10:00:00 and a query end of 10:00:45 differ by 45000 ms, so it is still valid.
     */
    public boolean isValidForTimeRange(long startTime, long endTime) {
      if (endTime > System.currentTimeMillis()) {

        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("" + (endTime - System.currentTimeMillis())));
        endTime = System.currentTimeMillis();
      }
      long startTimeRangeDiff = Math.abs(startTime - this.startTime);
      long endTimeRangeDiff = Math.abs(endTime - this.endTime);
      return startTimeRangeDiff < 1000 && endTimeRangeDiff < 60 * 1000;
    }

    /**
     * Empties the totals and zeroes the window, so the container can be refilled, as export does
     * for each day.
     */
    public void reset() {
      map.clear();
      endTime = 0;
      startTime = 0;
    }
  }
}
