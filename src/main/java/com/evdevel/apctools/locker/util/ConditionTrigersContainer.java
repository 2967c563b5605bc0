/*
 * Holds the shared, publicly mutable state used while checking conditions: a time trigger, network
 * and usage trigger lists, a battery level, geofences mapped to flags, matched condition names and
 * a usage-stats cache. Every reference field starts non-null, so callers can add to the
 * collections without creating them first.
 */
package com.evdevel.apctools.locker.util;

import com.mapzen.android.lost.api.Geofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConditionTrigersContainer {
  public ConditionTrigger mTimeTrigger = new ConditionTrigger();
  public List<ConditionTrigger> mNetworkTriggers = new ArrayList<>();
  public List<ConditionTrigger> mUsageTriggers = new ArrayList<>();
  /**
   * Starts at -1 until a level is assigned.
   */
  public int mBatteryTestLevel = -1;
  public HashMap<Geofence, Boolean> mGeofences = new HashMap<>();
  public HashSet<String> mMatchedTriggerConditions;
  public PrefUtils.UsageStatsResultCacheContainer mUsageRequestCache = new PrefUtils.UsageStatsResultCacheContainer();
  public ConditionTrigersContainer() {
    mMatchedTriggerConditions = new HashSet<>();
  }

}
