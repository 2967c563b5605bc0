/*
 * Bundles the inputs for one policy condition check: the app, its usage in minutes, the network,
 * fitness data and parent policy, along with every preference group loaded from PrefUtils when the
 * object is built.
 */
package com.evdevel.apctools.locker.util;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PolicyConditionInputData {

  public PrefUtils getPrefUtils() {
    return prefUtils;
  }

  public final PrefUtils prefUtils;

  public boolean allowBonusTime;
  public String appName;
  public long usageMinuts;
  public String network;
  public boolean requestFitnessDataUpdate;
  public AppPolicy parentPolicy;
  public FitnessInfo fitnessInfo;
  public Map<PrefUtils.GroupContainer, SharedPreferences> mGroups;
  public Set<PrefUtils.GroupContainer> mGroupKeys;
  public PolicyConditionInputData(PrefUtils prefUtils) {
    this.prefUtils = prefUtils;
    mGroups = this.prefUtils.getAllGroups();
    // keySet returns a view backed by mGroups, so any later change to that map also shows up here.
    mGroupKeys = mGroups.keySet();
  }

}
