/*
 * Wraps one policy condition stored as a compact JSON object and decides whether it currently
 * holds. Callers read and write fields through short keys, and writes are checked against a
 * registered set. A group condition also keeps parsed child conditions and writes them back into
 * its JSON when getContent is called. match dispatches on the type key to time, network, usage,
 * fitness, battery or location logic. While it evaluates, it records into the shared
 * ConditionTrigersContainer the next time boundary, remaining usage minutes, checked network
 * names, battery threshold and geofences to watch. Parsed limits and times are cached in fields,
 * and clearPrivateCache drops them whenever a value is set or removed.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;

import com.codetroopers.betterpickers.recurrencepicker.EventRecurrence;
import com.google.android.gms.maps.model.LatLng;
import com.mapzen.android.lost.api.Geofence;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyCondition {
    /**
     * Short JSON keys; a key can be written through setStringValue only if it is also listed in
     * ALL_KEYS.
     */
    public static final String KEY_TYPE = "t";
    public static final String KEY_TIME_START = "ts";
    public static final String KEY_TIME_END = "te";
    public static final String KEY_TIME_END_PERIOD = "tep";
    public static final String KEY_TIME_RECURRENCE = "tr";

    public static final String KEY_NETWORK_CONNECTION_TYPE = "nc";
    public static final String KEY_NETWORK_CONNECTION_NAME = "nv";

    public static final String KEY_USAGE_MINUTES = "uh";

    public static final String KEY_FITNESS_VALUE_TYPE = "ft";
    public static final String KEY_FITNESS_VALUE = "fv";

    public static final String KEY_BONUS_VALUE = "bv";

    public static final String KEY_BATTERY_VALUE = "btv";

    public static final String KEY_LOCATION_TYPE = "lt";
    public static final String KEY_LOCATION_MEASURE_TYPE = "lmt";
    public static final String KEY_LOCATION_DEFAULT_EVAL = "lde";
    public static final String KEY_LOCATION_POINT_VALUE = "lpv";

    /**
     * Holds a group's child conditions as a JSON array; it is absent from ALL_KEYS, so
     * setStringValue rejects it and only the group methods write it.
     */
    public static final String KEY_GROUP_CONDITIONS = "pc"; //policy conditions
    public static final String KEY_GROUP_CONDITIONS_WHEN_TO_APPLY = "wta";

    public static final String KEY_LOCATION = "l";

    /**
     * Registered keys for setStringValue; the static block below fails class loading if any string
     * appears twice.
     */
    private static final String[] ALL_KEYS = {KEY_TYPE, KEY_TIME_START, KEY_TIME_END, KEY_TIME_RECURRENCE, KEY_LOCATION,
            KEY_NETWORK_CONNECTION_TYPE, KEY_NETWORK_CONNECTION_NAME, KEY_USAGE_MINUTES, KEY_FITNESS_VALUE, KEY_FITNESS_VALUE_TYPE,
            KEY_BONUS_VALUE, KEY_BATTERY_VALUE, KEY_LOCATION_TYPE, KEY_LOCATION_MEASURE_TYPE, KEY_LOCATION_DEFAULT_EVAL,
            KEY_LOCATION_POINT_VALUE, KEY_TIME_END_PERIOD, KEY_GROUP_CONDITIONS_WHEN_TO_APPLY};

    /**
     * Stored values for the location, network and type keys; the Ui2Json and Json2Ui helpers map
     * the location and network ones to and from string resources.
     */
    public static final String LOCATION_VALUE_INSIDE = "i";
    public static final String LOCATION_VALUE_OUTSIDE = "o";
    public static final String NETWORK_VALUE_CONNECTED = "c";
    public static final String NETWORK_VALUE_DISCONNECTED = "d";
    public static final String TYPE_VALUE_TIME = "t";
    public static final String TYPE_VALUE_USAGE = "u";
    public static final String TYPE_VALUE_BATTERY = "b";
    public static final String TYPE_VALUE_FITNESS = "f";
    public static final String TYPE_VALUE_NETWORK = "n";
    public static final String TYPE_VALUE_LOCATION = "l";
    public static final String TYPE_VALUE_GROUP = "g";
    /**
     * Placeholder network name; validate rejects a network condition whose name is missing or
     * still equal to it.
     */
    public static final String DEFAULT_WIFI_SSID_NAME_VALUE = "------";

    public static final String LOCATION_DEF_EVAL_POSITIVE = "p";
    public static final String LOCATION_DEF_EVAL_NEGATIVE = "n";

    /**
     * Used as a set of registered keys: the mapped values are always null and only containsKey is
     * read.
     */
    private static HashMap<String, String> keyMap = new HashMap<>();

    static {
        // Runs once at class load; an Error here means two constants in ALL_KEYS share a string.
        for (String key : ALL_KEYS) {
            if (keyMap.containsKey(key)) {
                throw new Error("Duplicated key found");
            }
            keyMap.put(key, null);
        }
    }

    /**
     * The stored JSON; for a group, its child array is refreshed from nestedPolicyConditions only
     * in getContent, addNestedCondition and deleteNestedCondition.
     */
    private JSONObject content;
    /**
     * Length of the usage window in milliseconds when a period is stored, or -1 when none has been
     * loaded.
     */
    private long toTimeWithPeriodMillis = -1;
    /**
     * Parsed recurrence, reused while the stored rule string equals rruleCache.
     */
    private EventRecurrence eventRecurrenceCache;
    /**
     * Reset to the wall clock at the start of match and groupMatch; getUsage and
     * updateTimeTriggerResult read it as now.
     */
    private Calendar currentTime = Calendar.getInstance();
    /**
     * Start and end of the daily window, from the stored hour and minute. match and
     * updateTimeTriggerResult move these same objects between days, so each use first resets their
     * date.
     */
    private Calendar fromTime;
    private String rruleCache;
    private Calendar toTime;
    /**
     * Parsed children of a group; null for other types.
     */
    private PolicyCondition[] nestedPolicyConditions;

    /**
     * Passed to every usage query of this instance and kept across clearPrivateCache.
     */
    private PrefUtils.UsageStatsResultCacheContainer mUsageRequestCache;
    /**
     * Usage limit in minutes, bonus included when it was loaded that way; null until
     * loadUsageLimit runs or after a cache clear.
     */
    private Long mUsageCacheMinutes = null;
    private Long mFitnessValueCache = null;
    private Long mRadiusValueCache = null;
    private LatLng mLatLngCache = null;
    private String mFitnessTypeCache = null;

    /**
     * Starts with empty JSON, so getType throws until setType stores a type.
     */
    public PolicyCondition() {
        content = new JSONObject();
    }

    /**
     * Wraps the given JSON object itself. For a group, each array element is re-parsed from its
     * string form into its own object, so the children's JSON stays separate from the array until
     * getContent writes it back.
     */
    public PolicyCondition(JSONObject content) {
        this.content = content;

        if (getType().equals(TYPE_VALUE_GROUP)) {
            try {
                // A group with no stored children gets an empty array, so the loop below and later
                // edits have one to read.
                if (!content.has(KEY_GROUP_CONDITIONS)) {
                    content.put(KEY_GROUP_CONDITIONS, new JSONArray());
                }

                ArrayList<PolicyCondition> pcs = new ArrayList<>();
                JSONArray array = content.getJSONArray(KEY_GROUP_CONDITIONS);
                for (int i = 0; i < array.length(); ++i) {
                    String json = array.get(i).toString();

                    PolicyCondition pc = new PolicyCondition(new JSONObject(json));
                    //nested groups are not supported
                    if (!pc.getType().equals(TYPE_VALUE_GROUP)) {
                        // A child group is dropped here, and it also vanishes from the JSON the
                        // next time getContent rewrites the array.
                        pcs.add(pc);
                    }
                }
                nestedPolicyConditions = pcs.toArray(new PolicyCondition[pcs.size()]);
            } catch (JSONException e) {
                // Malformed child JSON surfaces as an unchecked exception from the constructor.
                throw new RuntimeException("", e);
            }
        }
    }

    /**
     * For a group, rebuilds the child array from the current child objects before returning, so
     * edits made through a child's setters appear in the result. Other types return the stored
     * JSON as is.
     */
    public JSONObject getContent() {
        if (getType().equals(TYPE_VALUE_GROUP)) {
            if (nestedPolicyConditions != null) {
                JSONArray subcondition = new JSONArray();

                for (PolicyCondition pc : nestedPolicyConditions) {
                    subcondition.put(pc.content);
                }

                try {
                    content.put(KEY_GROUP_CONDITIONS, subcondition);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return content;
    }

    /**
     * Throws an unchecked exception when no type is stored.
     */
    public String getType() {
        try {
            return content.getString(KEY_TYPE);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setType(String s) throws JSONException {
        content.put(KEY_TYPE, s);
    }

    /**
     * Reads any key, registered or not, and returns defaultValue only when the key is absent.
     */
    public String getStringValue(String key, String defaultValue) {
        try {
            if (content.has(key)) {
                return content.getString(key);
            } else {
                return defaultValue;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Refuses keys missing from ALL_KEYS, then drops every cached parsed value so the next
     * evaluation re-reads the new content.
     */
    public void setStringValue(String key, String value) {
        try {
            if (!keyMap.containsKey(key)) {
                throw new RuntimeException("No key registered " + key);
            }
            content.put(key, value);
            clearPrivateCache();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes any key without the registration check and clears the same caches as setStringValue.
     */
    public void removeKey(String key) {
        content.remove(key);
        clearPrivateCache();
    }

    /**
     * Skips clearPrivateCache. getEventRecurrence notices the new rule by comparing strings, while
     * cached times stay until another setter or removeKey runs.
     */
    public void setRecurrenceRule(String rRule) {
        try {
            content.put(KEY_TIME_RECURRENCE, rRule);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches by comparing against the localized resource text, so ui must be exactly the
     * displayed string; anything else throws.
     */
    public static String locationPolicyConditionUi2Json(String ui, Context context) {
        if (ui.equals(context.getResources().getString(R.string.location_condition_within))) {
            return PolicyCondition.LOCATION_VALUE_INSIDE;
        } else if (ui.equals(context.getResources().getString(R.string.location_condition_outside))) {
            return PolicyCondition.LOCATION_VALUE_OUTSIDE;
        } else {
            throw new IllegalArgumentException(ui);
        }
    }

    public static String networkPolicyConditionUi2Json(String ui, Context context) {
        if (ui.equals(context.getResources().getString(R.string.policy_condition_network_connected))) {
            return PolicyCondition.NETWORK_VALUE_CONNECTED;
        } else if (ui.equals(context.getResources().getString(R.string.policy_condition_network_not_connected))) {
            return PolicyCondition.NETWORK_VALUE_DISCONNECTED;
        } else {
            throw new IllegalArgumentException(ui);
        }
    }

    /**
     * Returns the string resource id for a stored value, the inverse of
     * networkPolicyConditionUi2Json; unknown values throw.
     */
    public static int networkPolicyConditionJson2Ui(String set) {
        if (NETWORK_VALUE_CONNECTED.equals(set)) {
            return R.string.policy_condition_network_connected;
        } else if (NETWORK_VALUE_DISCONNECTED.equals(set)) {
            return R.string.policy_condition_network_not_connected;
        } else {
            throw new IllegalArgumentException(set);
        }
    }

    public static int locationPolicyConditionJson2Ui(String set) {
        if (LOCATION_VALUE_INSIDE.equals(set)) {
            return R.string.location_condition_within;
        } else if (LOCATION_VALUE_OUTSIDE.equals(set)) {
            return R.string.location_condition_outside;
        } else {
            throw new IllegalArgumentException(set);
        }
    }

    public static int locationDefPolicyConditionJson2Ui(String set) {
        if (LOCATION_DEF_EVAL_NEGATIVE.equals(set)) {
            return R.string.location_condition_default_negative;
        } else if (LOCATION_DEF_EVAL_POSITIVE.equals(set)) {
            return R.string.location_condition_default_positive;
        } else {
            throw new IllegalArgumentException(set);
        }
    }

    /**
     * Inverse of locationDefPolicyConditionJson2Ui, matched against the displayed resource text.
     */
    public static String locationDefPolicyConditionUi2Json(String ui, Context context) {
        if (ui.equals(context.getResources().getString(R.string.location_condition_default_negative))) {
            return PolicyCondition.LOCATION_DEF_EVAL_NEGATIVE;
        } else if (ui.equals(context.getResources().getString(R.string.location_condition_default_positive))) {
            return PolicyCondition.LOCATION_DEF_EVAL_POSITIVE;
        } else {
            throw new IllegalArgumentException(ui);
        }
    }

    /**
     * Returns null for types other than time and usage, or when no rule is stored. The parsed
     * object is rebuilt only when the stored rule differs from the one last parsed, for example
     * after setRecurrenceRule.
     */
    public EventRecurrence getEventRecurrence() {
        try {
            if (!getType().equals(TYPE_VALUE_TIME) && !getType().equals(TYPE_VALUE_USAGE)) {
                return null;
            }
            if (!content.has(KEY_TIME_RECURRENCE)) {
                return null;
            }

            String rRule = content.getString(KEY_TIME_RECURRENCE);
            if (eventRecurrenceCache == null || !rRule.equals(rruleCache)) {
                eventRecurrenceCache = new EventRecurrence();
                eventRecurrenceCache.parse(rRule);

                rruleCache = rRule;
            }

            return eventRecurrenceCache;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Leaves eventRecurrenceCache and mUsageRequestCache alone; the first is checked against the
     * rule string on each read.
     */
    private void clearPrivateCache() {
        fromTime = toTime = null;
        mUsageCacheMinutes = null;
        mFitnessTypeCache = null;
        mFitnessValueCache = mRadiusValueCache = null;
        toTimeWithPeriodMillis = -1;
        mLatLngCache = null;
    }

    /**
     * Returns the minutes used in the window, or -1 when now is outside it. Without a loaded start
     * time or an app name, it falls back to the minutes supplied by the caller.
     */
    private long getUsage(PolicyConditionInputData inputData) {
        if (fromTime == null || inputData.appName == null) {
            return inputData.usageMinuts;
        } else {
            if (mUsageRequestCache == null) {
                mUsageRequestCache = new PrefUtils.UsageStatsResultCacheContainer();
            }

            long currentTimeInMillis = System.currentTimeMillis();

            // Moves the cached window onto today's date and keeps the loaded hour and minute,
            // because the objects may have been left on another day.
            fromTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                    currentTime.get(Calendar.DAY_OF_MONTH));
            toTime.set(currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH),
                    currentTime.get(Calendar.DAY_OF_MONTH));
            long mToTimeInMillis = toTime.getTimeInMillis();
            long mFromTimeInMillis = fromTime.getTimeInMillis();

            // With a stored period, the window instead starts at the top of the current hour and
            // lasts for the period: at 12:40 with period 2:00 it runs from about 12:00 to 14:00.
            if (toTimeWithPeriodMillis >= 0) {
                long minutes = TimeUnit.MINUTES.toMillis(currentTime.get(Calendar.MINUTE))
                        + TimeUnit.SECONDS.toMillis(currentTime.get(Calendar.SECOND));
                mFromTimeInMillis = currentTime.getTimeInMillis() - minutes;
                mToTimeInMillis = mFromTimeInMillis + toTimeWithPeriodMillis;
            }

            // Outside the window, or when the end precedes the start (as with 22:00 to 06:00 on
            // one date), there is nothing to count. The -1 makes match leave the trigger unchanged
            // and not hold.
            if (mToTimeInMillis < mFromTimeInMillis || currentTimeInMillis < mFromTimeInMillis
                    || currentTimeInMillis > mToTimeInMillis) {
                return -1;
            }

            // Counts only up to now: for 09:00 to 17:00 at 12:00, the query covers 09:00 to 12:00.
            long toTimeBySysTime = Math.min(mToTimeInMillis, currentTimeInMillis);

            long usageMntForApp = Utils.calcUsageStatsMntForApp(inputData.prefUtils
                    .getUsageStatisticsFromEvents(mFromTimeInMillis, toTimeBySysTime, mUsageRequestCache),
                    inputData.appName, inputData.mGroups, inputData.prefUtils);

            return usageMntForApp;
        }
    }

    /**
     * Fills mUsageCacheMinutes once per cache lifetime and returns false if any step throws.
     * Because of the cache, includeBonusTime on the first call after a clear decides whether bonus
     * minutes are part of the limit.
     */
    private boolean loadUsageLimit(Context context, PrefUtils prefUtils, boolean includeBonusTime,
                                   PolicyConditionInputData inputData, ConditionTrigersContainer output) {
        try {
            if (mUsageCacheMinutes == null) {
                String value = getStringValue(KEY_USAGE_MINUTES, null);
                if (value != null) {
                    mUsageCacheMinutes = Long.parseLong(value);
                } else {
                    // No stored limit means a whole day, 1440 minutes.
                    mUsageCacheMinutes = TimeUnit.HOURS.toMinutes(24);
                }

                // Loads the window so getUsage can query by time; if no start time is stored,
                // getUsage uses the caller's minutes instead.
                loadFromToTimes();

                if (includeBonusTime) {
                    //add bonus time
                    String bonusString = getStringValue(KEY_BONUS_VALUE, "");
                    // The bonus value is a comma-separated list of package names. Each resolved
                    // policy reports into one shared result, and the final mValueMinutes of that
                    // result is added to the limit once.
                    if (bonusString.length() > 0) {
                        String[] bonusPolicies = bonusString.split(",");
                        AppPolicy.BonusStatusResult result = new AppPolicy.BonusStatusResult();
                        ConditionTrigersContainer parsePolicyOutput = new ConditionTrigersContainer();
                        for (String packageName : bonusPolicies) {
                            AppPolicy appPolicy = null;
                            // A policy nested in the parent takes precedence over the stored one
                            // with the same package name; names that resolve to neither are
                            // skipped.
                            if (inputData.parentPolicy != null) {
                                appPolicy = inputData.parentPolicy.getNestedPolicy(packageName);
                            }
                            if (appPolicy == null) {
                                appPolicy = prefUtils.getAppPolicy(packageName);
                            }
                            if (appPolicy != null) {
                                appPolicy.getBonusStatus(context, prefUtils, packageName, result, inputData, parsePolicyOutput);
                            }
                        }

                        mUsageCacheMinutes += result.mValueMinutes;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Parses the point value as latitude/longitude/radius, falling back to 0/0/200 when it does
     * not have three parts. It then converts the radius to meters using the unit chosen in the
     * measure type.
     */
    private boolean loadRadius(Context context) {
        try {
            if (mRadiusValueCache == null) {
                String tmp = getStringValue(KEY_LOCATION_POINT_VALUE, "0/0/200");
                String[] parts = tmp.split("/");
                if (parts.length != 3) {
                    parts = "0/0/200".split("/");
                }
                mRadiusValueCache = Long.parseLong(parts[2]);
                mLatLngCache = new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
                String type = getStringValue(KEY_LOCATION_MEASURE_TYPE, "0");

                // The measure type is an index into a resource array of unit strings, and the
                // resolved id picks the conversion. An id that matches no case leaves the number
                // unchanged.
                final TypedArray valuesArray = context.getResources().obtainTypedArray(R.array.location_radius_type_array);
                int code = valuesArray.getResourceId(Integer.valueOf(type), 0);
                valuesArray.recycle();

                switch (code) {
                    case R.string.policy_fitness_condition_type_m:
                        break;
                    case R.string.policy_fitness_condition_type_km:
                        mRadiusValueCache *= 1000;
                        break;
                    case R.string.policy_fitness_condition_type_f:
                        mRadiusValueCache = (long) (mRadiusValueCache * 0.305);
                        break;
                    case R.string.policy_fitness_condition_type_mi:
                        // Example: a radius of 2 in miles becomes (long)(2 × 1609.34) = 3218
                        // meters; feet are truncated the same way, so 10 feet give 3.
                        mRadiusValueCache = (long) (mRadiusValueCache * 1609.34);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Converts the stored goal into the unit of the fitness data. The unit index selects both the
     * FitnessInfo key to read and the scale.
     */
    private boolean loadFitnessLimit(Context context) {
        try {
            if (mFitnessValueCache == null) {
                mFitnessValueCache = Long.parseLong(getStringValue(KEY_FITNESS_VALUE, "0"));
                String type = getStringValue(KEY_FITNESS_VALUE_TYPE, "0");
                final TypedArray valuesArray = context.getResources().obtainTypedArray(R.array.policy_fitness_condition_type_array);
                int code = valuesArray.getResourceId(Integer.valueOf(type), 0);
                valuesArray.recycle();

                switch (code) {
                    case R.string.policy_fitness_condition_type_cal:
                        mFitnessTypeCache = FitnessInfo.KEY_CAL.getName();
                        break;
                    case R.string.policy_fitness_condition_type_min:
                        mFitnessTypeCache = FitnessInfo.KEY_TIME.getName();
                        // Time goals are compared in milliseconds: 30 minutes become 1,800,000.
                        mFitnessValueCache = TimeUnit.MINUTES.toMillis(mFitnessValueCache);
                        break;
                    case R.string.policy_fitness_condition_type_steps:
                        mFitnessTypeCache = FitnessInfo.KEY_STEPS.getName();
                        break;
                    case R.string.policy_fitness_condition_type_mi:
                        mFitnessTypeCache = FitnessInfo.KEY_DIST.getName();
                        // Distance goals are in meters: 3 miles become 4828 and 5 km become 5000.
                        mFitnessValueCache = (long) (mFitnessValueCache * 1609.34);
                        break;
                    case R.string.policy_fitness_condition_type_km:
                        mFitnessTypeCache = FitnessInfo.KEY_DIST.getName();
                        mFitnessValueCache *= 1000;
                        break;
                    case R.string.policy_fitness_condition_type_m:
                        mFitnessTypeCache = FitnessInfo.KEY_DIST.getName();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Parses HH:mm start and end into Calendars dated today, plus an optional H:mm period. Returns
     * false when no start is stored, leaving both null. Any parse failure, including a missing end
     * time, resets all three so no half-loaded window is used.
     */
    private boolean loadFromToTimes() {
        try {
            getEventRecurrence();//to update rRule in case policy updated

            if (fromTime == null) {
                String fromTimeStr = getStringValue(PolicyCondition.KEY_TIME_START, null);
                if (fromTimeStr == null) return false;
                fromTime = Calendar.getInstance();
                String[] parts = fromTimeStr.split(":");
                fromTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
                fromTime.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
            }

            if (toTime == null) {
                toTime = Calendar.getInstance();
                if (toTime == null) {
                    fromTime = null; //just to be sure NEVER update fromTime and toTime to be matched by logic below !
                    return false;
                }
                String[] parts = getStringValue(PolicyCondition.KEY_TIME_END, null).split(":");
                toTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
                toTime.set(Calendar.MINUTE, Integer.valueOf(parts[1]));
            }

            if (toTimeWithPeriodMillis == -1
                    && getStringValue(KEY_TIME_END_PERIOD, null) != null) {
                String period = getStringValue(KEY_TIME_END_PERIOD, null);
                String[] parts = period.split(":");
                // Example: a period of 1:30 gives 5,400,000 ms.
                toTimeWithPeriodMillis = TimeUnit.HOURS.toMillis(Integer.valueOf(parts[0]))
                        + TimeUnit.MINUTES.toMillis(Integer.valueOf(parts[1]));
            }

        } catch (Exception e) {
            fromTime = toTime = null; //just to be sure NEVER update fromTime and toTime to be matched by logic below !
            toTimeWithPeriodMillis = -1;
            return false;
        }

        return true;
    }

    /**
     * Evaluates the condition against now and the caller's data, and as a side effect narrows the
     * shared triggers in output. A group type reaches the last branch and throws, so groups go
     * through groupMatch.
     */
    public boolean match(Context context, PolicyConditionInputData inputData, ConditionTrigersContainer output) {
        ConditionTrigger timeTrigger = output.mTimeTrigger;
        List<ConditionTrigger> wifiTriggers = output.mNetworkTriggers;
        List<ConditionTrigger> timeUsageTriggers = output.mUsageTriggers;

        String network = inputData.network;
        currentTime.setTimeInMillis(System.currentTimeMillis());
        FitnessInfo fitnessInfo = inputData.fitnessInfo;
        String type = getType();

        // Time branch: holds when today is a recurrence day and now lies in the window. The
        // trigger value keeps the earliest epoch-millisecond boundary seen across conditions,
        // hence the Long.MAX_VALUE start.
        if (type.equals(TYPE_VALUE_TIME)) {
            timeTrigger.type = type;
            if (timeTrigger.value == null) {
                timeTrigger.value = Long.MAX_VALUE;
            }

            loadFromToTimes();

            currentTime.setTimeInMillis(System.currentTimeMillis());

            // Without a recurrence rule the time condition never holds.
            EventRecurrence eventRecurrence = getEventRecurrence();
            if (eventRecurrence == null) {
                return false;
            }
            int[] byDays = eventRecurrence.byday;
            int currentCalendarDayOfYear = currentTime.get(Calendar.DAY_OF_YEAR);

            // Dates the start today; the day-of-week check below uses the start, not the end.
            fromTime.set(Calendar.DAY_OF_YEAR, currentCalendarDayOfYear);
            fromTime.getTimeInMillis(); //recompute calendar fields

            int toDayOfWeek = calendarDow2BpDow(fromTime.get(Calendar.DAY_OF_WEEK));

            if (Utils.arrayIndexOf(byDays, toDayOfWeek) != -1) {
                toTime.set(Calendar.DAY_OF_YEAR, currentCalendarDayOfYear);

                if (fromTime.after(toTime)) { //overnight
                    // With 22:00 to 06:00 at 23:30, now is past the start, so the end moves to
                    // tomorrow 06:00. At 05:00, now is before today's end, which is used as is.
                    if (currentTime.compareTo(fromTime) >= 0 || currentTime.before(toTime)) {
                        Calendar endTime = (Calendar) toTime.clone();
                        if (!currentTime.before(toTime)) {
                            endTime.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        timeTrigger.value = Math.min((long) timeTrigger.value, endTime.getTimeInMillis());
                        return true;
                    }
                } else if (currentTime.compareTo(fromTime) >= 0
                        && currentTime.before(toTime)) {
                    // Same-day window: the end time becomes a candidate for the next boundary.
                    timeTrigger.value = Math.min((long) timeTrigger.value, toTime.getTimeInMillis());
                    return true;
                }
            }

            // Not inside the window, so the next start on a recurrence day is recorded instead.
            updateTimeTriggerResult(fromTime, currentCalendarDayOfYear, byDays, timeTrigger);

            return false;
        } else if (type.equals(TYPE_VALUE_NETWORK)) {
            if (network == null) {
                throw new IllegalArgumentException("Network list is not available");
            }

            String eval = getStringValue(KEY_NETWORK_CONNECTION_TYPE, null);
            if (eval == null) {
                return false;
            }

            String condValue = getStringValue(KEY_NETWORK_CONNECTION_NAME, "");


            ConditionTrigger trigger = new ConditionTrigger();
            trigger.type = type;
            trigger.value = condValue;
            if (!wifiTriggers.contains(trigger)) {
                wifiTriggers.add(trigger);
            }

            // Connected holds when the current network name equals the stored one; any other
            // stored evaluation value is treated as not connected.
            if (eval.equals(NETWORK_VALUE_CONNECTED)) {
                return network.equals(condValue);
            } else {
                return !network.equals(condValue);
            }
        } else if (type.equals(TYPE_VALUE_USAGE)) {
            // Usage branch: with no rule, the limit applies on every day of the week.
            EventRecurrence eventRecurrence = getEventRecurrence();
            if (eventRecurrence == null) {
                eventRecurrence = new EventRecurrence();
                eventRecurrence.parse("FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA");
            }

            int toDayOfWeek = calendarDow2BpDow(currentTime.get(Calendar.DAY_OF_WEEK));

            if (Utils.arrayIndexOf(eventRecurrence.byday, toDayOfWeek) != -1) {
                loadUsageLimit(context, inputData.prefUtils, inputData.allowBonusTime, inputData, output);
                long usageMnt = -1;

                ConditionTrigger trigger = null;
                // All usage conditions share the first usage trigger, whose longValue keeps the
                // smallest remaining minutes.
                if (timeUsageTriggers.size() == 0) {
                    trigger = new ConditionTrigger();
                    trigger.type = type;
                    trigger.value = Long.MAX_VALUE;
                    trigger.longValue = Long.MAX_VALUE;
                    timeUsageTriggers.add(trigger);
                } else {
                    try {
                        trigger = timeUsageTriggers.get(0);
                    } catch (Exception e) {
                        //nop
                    }
                }

                usageMnt = getUsage(inputData);

                if (trigger != null && usageMnt >= 0) {
                    // Example: a 60 minute limit with 45 used leaves 15, and usage past the limit
                    // clamps to 0. A usage of -1 leaves the trigger unchanged.
                    trigger.longValue = Math.min(trigger.longValue, Math.max(0,
                            mUsageCacheMinutes - usageMnt));
                }

                // Holds only once usage strictly exceeds the limit, so 60 of 60 minutes still
                // returns false.
                if (usageMnt > mUsageCacheMinutes) {
                    return true;
                }
            }

            return false;
        } else if (type.equals(TYPE_VALUE_FITNESS)) {
            inputData.requestFitnessDataUpdate = true;

            if (fitnessInfo == null) {
                return true;
            }

            loadFitnessLimit(context);

            JSONObject values = fitnessInfo.getContent();

            if (!values.has(mFitnessTypeCache)) {
                return true;
            }

            try {
                int value = values.getInt(mFitnessTypeCache);
                // Example: a 5000 step goal holds at 4999 steps and stops holding at 5000.
                if (value >= mFitnessValueCache) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        } else if (type.equals(TYPE_VALUE_BATTERY)) {
            // Battery branch: the default threshold of 100 holds whenever the level is below 100.
            // The highest threshold among conditions is kept in output.
            String bValue = getStringValue(KEY_BATTERY_VALUE, "100");
            try {
                int value = Integer.valueOf(bValue);
                output.mBatteryTestLevel = Math.max(value, output.mBatteryTestLevel);
                // Example: threshold 20 holds at level 15, not at level 20.
                return value > Utils.getBatteryLevel(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        } else if (type.equals(TYPE_VALUE_LOCATION)) {
            // Location branch: the point value string serves both as the geofence request id and,
            // in loadRadius, as the coordinates and radius.
            String geoId = getStringValue(KEY_LOCATION_POINT_VALUE, "");
            SharedPreferences prefGeofence = inputData.prefUtils.getGeofencePref();
            // The state is looked up first in the geofence preferences, then in the notification
            // geofence ones.
            if (!prefGeofence.contains(geoId)) {
                prefGeofence = inputData.prefUtils.getNotifGeofencePref();
            }
            Boolean geofenceState;
            if (!prefGeofence.contains(geoId)) {
                // With no stored state, the default evaluation decides, and only the positive
                // value makes the condition hold.
                String defaultEval = getStringValue(KEY_LOCATION_DEFAULT_EVAL, LOCATION_DEF_EVAL_NEGATIVE);
                geofenceState = defaultEval.equals(LOCATION_DEF_EVAL_POSITIVE);
            } else {
                geofenceState = prefGeofence.getBoolean(geoId, false);

                String conditionTriggerType = getStringValue(KEY_LOCATION_TYPE,
                        PolicyCondition.LOCATION_VALUE_INSIDE);

                if (conditionTriggerType.equals(PolicyCondition.LOCATION_VALUE_OUTSIDE)) {
                    //the stored state is inverted for an "outside" condition
                    geofenceState = !geofenceState;
                }
            }

            loadRadius(context);

            // Built so the caller can watch entries into and exits from a circle around the parsed
            // point, with the radius in meters.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(geoId)
                    .setCircularRegion(
                            mLatLngCache.latitude,
                            mLatLngCache.longitude,
                            mRadiusValueCache
                    )
                    .setExpirationDuration(-1)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();

            // The geofence maps to the same result that this evaluation returns.
            output.mGeofences.put(geofence, geofenceState);


            return geofenceState;
        } else {
            throw new IllegalArgumentException(type);
        }
    }

    /**
     * Only for group conditions; other types throw. The children and the when-to-apply value ("a"
     * when unset) are handed to AppPolicy.getPolicyLockStatus, whose int result is returned.
     */
    public int groupMatch(Context context, String packageName, PolicyConditionInputData inputData, ConditionTrigersContainer output) {
        currentTime.setTimeInMillis(System.currentTimeMillis());
        String type = getType();
        if (!type.equals(TYPE_VALUE_GROUP)) {
            throw new IllegalArgumentException(type);
        }
        String when2apply = getStringValue(KEY_GROUP_CONDITIONS_WHEN_TO_APPLY, "a");

        return AppPolicy.getPolicyLockStatus(context, packageName, nestedPolicyConditions,
                when2apply, inputData, output);
    }

    /**
     * Scans today and the next six days for the first recurrence day whose start time has not yet
     * passed. It lowers the trigger value to that start and sets longValue to the minutes between
     * now and the resulting value. Day numbers past the year end rely on Calendar's default
     * lenient rollover. The passed Calendar is left on the last day visited, and match resets it
     * before the next use.
     */
    private void updateTimeTriggerResult(Calendar fromTimeOnNextDay, int currentCalendarDayOfYear, int[] byDays,
                                         ConditionTrigger trigger) {
        for (int i = 0; i < 7; ++i) {
            int day = currentCalendarDayOfYear + i;
            fromTimeOnNextDay.set(Calendar.DAY_OF_YEAR, day);
            int toDayOfWeek = calendarDow2BpDow(fromTimeOnNextDay.get(Calendar.DAY_OF_WEEK));

            if (Utils.arrayIndexOf(byDays, toDayOfWeek) != -1) { //update time
                fromTimeOnNextDay.set(Calendar.DAY_OF_YEAR, day);
                // Example: on Monday at 10:00 with a 09:00 weekday start, Monday's start has
                // passed, so Tuesday 09:00 is used, about 1380 minutes away.
                if (currentTime.before(fromTimeOnNextDay) || currentTime.equals(fromTimeOnNextDay)) {
                    long time = Math.min((long) trigger.value, fromTimeOnNextDay.getTimeInMillis());
                    trigger.value = time;
                    trigger.longValue = TimeUnit.MILLISECONDS.toMinutes(Math.abs(time - System.currentTimeMillis()));
                    return;
                }
            }
        }
    }

    /**
     * Maps java.util.Calendar weekday constants to the recurrence weekday constants used in byday.
     */
    private int calendarDow2BpDow(int dow) {
        switch (dow) {
            case Calendar.SUNDAY:
                return EventRecurrence.SU;
            case Calendar.MONDAY:
                return EventRecurrence.MO;
            case Calendar.TUESDAY:
                return EventRecurrence.TU;
            case Calendar.WEDNESDAY:
                return EventRecurrence.WE;
            case Calendar.THURSDAY:
                return EventRecurrence.TH;
            case Calendar.FRIDAY:
                return EventRecurrence.FR;
            case Calendar.SATURDAY:
                return EventRecurrence.SA;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Checks only what each type needs in order to be evaluated: time needs parseable times,
     * network a name other than the placeholder, and usage a parseable limit. Every other type
     * passes. It fills the same caches that match uses.
     */
    public boolean validate(Context context, PrefUtils prefUtils) {
        String type = getType();
        if (type.equals(TYPE_VALUE_TIME)) {
            return loadFromToTimes();
        } else if (type.equals(TYPE_VALUE_NETWORK)) {
            String set = getStringValue(PolicyCondition.KEY_NETWORK_CONNECTION_NAME, DEFAULT_WIFI_SSID_NAME_VALUE);
            return !DEFAULT_WIFI_SSID_NAME_VALUE.equals(set);
        } else if (type.equals(TYPE_VALUE_USAGE)) {
            return loadUsageLimit(context, prefUtils, false, new PolicyConditionInputData(prefUtils),
                    new ConditionTrigersContainer());
        }

        return true;
    }

    /**
     * Appends a child and rewrites both the JSON array and the child array from the current
     * children, so unsaved child edits are written too. Does nothing for non-group types.
     */
    public void addNestedCondition(PolicyCondition pc) throws JSONException {
        if (!getType().equals(TYPE_VALUE_GROUP)) return;

        ArrayList<PolicyCondition> all = new ArrayList<>();
        JSONArray subpolicies = new JSONArray();
        if (nestedPolicyConditions != null) {
            for (PolicyCondition policyCondition : nestedPolicyConditions) {
                subpolicies.put(policyCondition.content);
                all.add(policyCondition);
            }
        }
        subpolicies.put(pc.content);
        all.add(pc);

        content.put(KEY_GROUP_CONDITIONS, subpolicies);

        nestedPolicyConditions = all.toArray(new PolicyCondition[all.size()]);
    }

    public PolicyCondition[] getNestedPolicyConditions() {
        return nestedPolicyConditions;
    }

    /**
     * Rebuilds without the child at the given index, and an out-of-range index keeps all children.
     * Example: with three children, index 1 keeps the first and third.
     */
    public void deleteNestedCondition(int indexToDelete) throws JSONException {
        if (!getType().equals(TYPE_VALUE_GROUP)) return;

        ArrayList<PolicyCondition> all = new ArrayList<>();
        JSONArray subpolicies = new JSONArray();
        if (nestedPolicyConditions != null) {
            int i = 0;
            for (PolicyCondition policyCondition : nestedPolicyConditions) {
                if (i++ != indexToDelete) {
                    subpolicies.put(policyCondition.content);
                    all.add(policyCondition);
                }
            }
        }

        content.put(KEY_GROUP_CONDITIONS, subpolicies);

        nestedPolicyConditions = all.toArray(new PolicyCondition[all.size()]);
    }
}
