/*
 * Wraps one JSON object describing an app rule (conditional or unconditional lock, conditional
 * unlock, bonus time, notification or web filter) and evaluates it. Callers read and write keys
 * through get and put, keep a list of conditions stored as JSON strings, and may nest named child
 * policies inside the same JSON. getPolicyLockStatus checks expiry and disable times, then
 * combines condition matches under an all-or-any rule into a locked, unlocked or unknown status.
 * getBonusStatus adds earned minutes to a shared BonusStatusResult, and both narrow the
 * container's time trigger toward the earliest relevant moment. Static helpers map codes to and
 * from UI strings, and Gson adapters round-trip the JSON.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPolicy {


    /**
     * Policy type codes stored under KEY_TYPE; the String constructor accepts only these six.
     */
    public static final String TYPE_VALUE_CONDITIONAL_LOCK = "cl";
    public static final String TYPE_VALUE_UNCONDITIONAL_LOCK = "u";
    public static final String TYPE_VALUE_CONDITIONAL_UNLOCK = "cu";
    public static final String TYPE_VALUE_BONUS = "b";
    public static final String TYPE_VALUE_NOTIFICATION = "nt";
    public static final String TYPE_VALUE_WEB = "wb";
    public static final String NOTIFICATION_TYPE_PUSH = "p";    // PUSH
    public static final String NOTIFICATION_TYPE_EMAIL = "e";   // E-MAIL
    public static final String NOTIFICATION_TYPE_EP = "ep";   // PUSH and E-MAIL
    /**
     * Bonus kinds: fixed adds the whole KEY_BONUS_VALUE, dynamic caps it by today's usage of the
     * policy's apps (see getBonusStatus).
     */
    public static final String BONUS_TYPE_FIXED = "fx";
    public static final String BONUS_TYPE_DYNAMIC = "dn";
    /**
     * Values of KEY_CONDITIONS_WHEN_TO_APPLY: every condition must match, or any one suffices; a
     * missing key is read as the all rule.
     */
    public static final String CONDITIONS_VALUE_APPLY_WHEN_ALL = "a";
    public static final String CONDITIONS_VALUE_APPLY_WHEN_ANY = "o";
    public static final String VAL_NOTIFICATION_SEND_YES = "y";
    public static final String VAL_NOTIFICATION_SEND_NO = "n";
    /**
     * Values for KEY_REMOTE_STATUS; while that key is present with any value, lock evaluation
     * returns CONDITION_STATUS_UNKNOWN.
     */
    public static final String VALUE_REMOTE_STATUS_CACHE = "cache";
    public static final String VALUE_REMOTE_STATUS_STUB = "stub";
    public static final String VALUE_REMOTE_STATUS_UPDATED = "updated";
    /**
     * Group categories returned by policyType2GroupType.
     */
    public static final String APP_POLICY_GROUP_TYPE_NOTIF = "ntf";
    public static final String APP_POLICY_GROUP_TYPE_BONUS = "bns";
    public static final String APP_POLICY_GROUP_TYPE_RESTRICTION = "rstr";
    public static final String APP_POLICY_GROUP_TYPE_UNKNOWN = "unknw";

    /**
     * Short key names inside mContent; they name fields in the serialized JSON, so changing a
     * value stops JSON written earlier from being read under it.
     */
    public static final String KEY_TYPE = "t";
    public static final String KEY_REMOTE_STATUS = "krs";
    public static final String KEY_CONDITIONS = "pc";
    public static final String KEY_CONDITIONS_WHEN_TO_APPLY = "wta";
    public static final String KEY_EXPIRES = "exp";
    public static final String KEY_DISABLED_UNTIL = "d_u";
    public static final String KEY_POLICY_STATE_ENABLED = "kpe";
    public static final String KEY_BONUS_TYPE = "bt";
    public static final String KEY_BONUS_VALUE = "kbv";
    public static final String KEY_NOTIFICATION_TYPE = "knt";
    public static final String KEY_NOTIFICATION_WAIT_VALUE = "knw";
    public static final String KEY_NOTIFICATION_RESET_VALUE = "knr";
    public static final String KEY_NOTIFICATION_CUSTOM_MSG = "kncm";
    public static final String KEY_NOTIFICATION_SEND = "knts";
    public static final String KEY_NESTED_POLICIES = "knp";
    public static final String KEY_POLICY_NAME = "kpnm";
    public static final String KEY_POLICY_APPS = "kpapps";
    public static final String KEY_WEB_FILTER_CONDITIONS = "kwc";
    public static final String KEY_WEB_FILTER_KEYWORDS = "kwrd";
    public static final String KEY_WIZARD_UX = "wux";

    /**
     * Results of lock evaluation; getPolicyLockStatusInternal also returns a literal 0 for
     * unlocked.
     */
    public static final int CONDITION_STATUS_UNLOCKED = 0;
    public static final int CONDITION_STATUS_LOCKED = 1;
    public static final int CONDITION_STATUS_UNKNOWN = 2;
    private final String TAG = "Policy";
    /**
     * The whole policy state; every accessor reads or writes this object directly, and it is the
     * same object that was passed in or stored in a parent's nested list.
     */
    private JSONObject mContent;
    /**
     * Parsed form of KEY_CONDITIONS, built lazily by getConditions and cleared only by
     * addCondition, deleteCondition and deleteAllConditions.
     */
    private PolicyCondition[] conditionsCache;

    /**
     * Builds a new policy of a known type with an empty condition array; any other type throws
     * RuntimeException, and a null type throws NullPointerException. Web policies also start with
     * a blank KEY_WEB_FILTER_CONDITIONS value.
     */
    public AppPolicy(String type) {
        if (!(type.equals(TYPE_VALUE_CONDITIONAL_LOCK) || type.equals(TYPE_VALUE_UNCONDITIONAL_LOCK)
                || type.equals(TYPE_VALUE_CONDITIONAL_UNLOCK) ||
                type.equals(TYPE_VALUE_BONUS) || type.equals(TYPE_VALUE_NOTIFICATION)
                || type.equals(TYPE_VALUE_WEB)))
            throw new RuntimeException("illegal type " + type);
        mContent = new JSONObject();
        try {
            mContent.put(KEY_TYPE, type);
            if (type.equals(TYPE_VALUE_WEB)) {
                mContent.put(KEY_WEB_FILTER_CONDITIONS, "");
            }
            mContent.put(KEY_CONDITIONS, new JSONArray());
        } catch (Exception e) {
            throw new RuntimeException("illegal type " + type, e);
        }
    }

    /**
     * Wraps the given object without copying, so changes through this policy show up in that
     * object and the reverse; nothing is validated here.
     */
    public AppPolicy(JSONObject jsonObject) {
        mContent = jsonObject;
    }

    /**
     * Turns the checked JSONException into an unchecked one so callers need no try block.
     */
    public void put(String key, String val) {
        try {
            mContent.put(key, val);
        } catch (JSONException e) {
            throw new RuntimeException(key + " " + val, e);
        }
    }

    /**
     * getString coerces numbers and booleans to text; a missing key falls back to defVal with a
     * debug log.
     */
    public String get(String key, String defVal) {
        try {
            return mContent.getString(key);
        } catch (JSONException e) {
            Log.d(TAG, "Can't get key " + key + " ->" + e.toString());
            return defVal;
        }
    }

    /**
     * getInt also accepts numeric strings and truncates doubles; anything else yields defVal.
     */
    public int getInt(String key, int defVal) {
        try {
            return mContent.getInt(key);
        } catch (JSONException e) {
            Log.d(TAG, "Can't get key " + key + " ->" + e.toString());
            return defVal;
        }
    }

    public void put(String key, int val) {
        try {
            mContent.put(key, val);
        } catch (JSONException e) {
            throw new RuntimeException(key + " " + val, e);
        }
    }

    /**
     * Drops the whole child list; the next addNestedPolicy starts a fresh array.
     */
    public void cleanNestedPolicies() {
        mContent.remove(KEY_NESTED_POLICIES);
    }

    /**
     * Appends policy as a named child and returns the name used. An unnamed child is named with a
     * dot followed by the current millisecond time. A name already held by a child throws
     * JSONException before anything changes. The child's own JSONObject is stored, so later edits
     * to that AppPolicy also change this parent's JSON.
     */
    public String addNestedPolicy(AppPolicy policy) throws JSONException {
        JSONArray array;
        if (mContent.has(KEY_NESTED_POLICIES)) {
            array = mContent.getJSONArray(KEY_NESTED_POLICIES);
        } else {
            array = new JSONArray();
        }
        String name = policy.getPolicyName();
        if (name == null)
            name = "." + System.currentTimeMillis();

        for (int i = 0; i < array.length(); i++) {
            AppPolicy p = new AppPolicy(array.getJSONObject(i));
            if (name.equals(p.getPolicyName())) {
                throw new JSONException("nested name duplication:" + name);
            }
        }
        // Writing the name into the child marks it as named, which makes calcBonusUsage use its
        // assigned apps rather than the prefs list for the policy key.
        policy.mContent.put(AppPolicy.KEY_POLICY_NAME, name);
        array.put(policy.mContent);
        // Re-putting matters for the first child, when the array was created here instead of read
        // from mContent.
        mContent.put(KEY_NESTED_POLICIES, array);
        return name;
    }

    /**
     * Returns wrappers around the stored child objects, not copies, in insertion order; an empty
     * list when there are none.
     */
    public List<AppPolicy> getNestedPolicies() throws JSONException {
        ArrayList<AppPolicy> policies = new ArrayList<>();
        if (!mContent.has(KEY_NESTED_POLICIES))
            return policies;
        JSONArray array = mContent.getJSONArray(KEY_NESTED_POLICIES);
        for (int i = 0; i < array.length(); i++) {
            AppPolicy p = new AppPolicy(array.getJSONObject(i));
            policies.add(p);
        }
        return policies;
    }

    /**
     * Linear search by name; null when there are no children or no match, and a null policyName
     * throws NullPointerException.
     */
    public AppPolicy getNestedPolicy(String policyName) throws JSONException {
        if (!mContent.has(KEY_NESTED_POLICIES))
            return null;
        JSONArray array = mContent.getJSONArray(KEY_NESTED_POLICIES);
        for (int i = 0; i < array.length(); i++) {
            AppPolicy p = new AppPolicy(array.getJSONObject(i));
            if (policyName.equals(p.getPolicyName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * optString with a null fallback yields null when the key is missing.
     */
    public String getPolicyName() {
        try {
            return mContent.optString(KEY_POLICY_NAME, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the apps as one comma-joined string; null removes the key instead.
     */
    public void setAssignedApps(Collection<String> apps) {
        if (apps == null) {
            removeKey(KEY_POLICY_APPS);
        } else {
            put(KEY_POLICY_APPS, TextUtils.join(",", apps));
        }
    }

    /**
     * A missing key or empty stored value gives an empty modifiable list; otherwise the text is
     * split on commas into a fixed-size list, e.g. a,b becomes [a, b].
     */
    public Collection<String> getAssignedApps() {
        String apps = mContent.optString(KEY_POLICY_APPS);
        if (apps == null)
            return null;
        if (apps.length() == 0)
            return new ArrayList<>();
        return Arrays.asList(apps.split(","));
    }

    public boolean hasKey(String key) {
        return mContent.has(key);
    }

    public void removeKey(String key) {
        mContent.remove(key);
    }

    /**
     * Live object, not a copy; edits made through it do not clear conditionsCache.
     */
    public JSONObject getContent() {
        return mContent;
    }

    /**
     * Parses each KEY_CONDITIONS entry into a PolicyCondition and caches the array. addCondition
     * stores entries as JSON text, and calling toString on each element before re-parsing accepts
     * either a string or a nested object. A missing key or unparsable entry becomes a
     * RuntimeException. The returned array is the cache itself, so callers must not modify it.
     */
    public PolicyCondition[] getConditions() {
        if (conditionsCache != null) {
            return conditionsCache;
        }
        Vector<PolicyCondition> condits = new Vector<>();
        JSONArray arr;
        try {
            arr = mContent.getJSONArray(KEY_CONDITIONS);
            String s;
            for (int i = 0; i < arr.length(); ++i) {
                s = arr.get(i).toString();
                JSONObject jsonObject = new JSONObject(s);
                condits.add(new PolicyCondition(jsonObject));
            }
        } catch (JSONException e) {
            throw new RuntimeException("", e);
        }
        return conditionsCache = condits.toArray(new PolicyCondition[condits.size()]);
    }

    /**
     * Stores the condition as its JSON text, then drops the cache so the next getConditions
     * re-parses.
     */
    public void addCondition(JSONObject condition) {
        try {
            JSONArray arr = mContent.getJSONArray(KEY_CONDITIONS);
            arr.put(condition.toString());
            mContent.put(KEY_CONDITIONS, arr);
            conditionsCache = null;
        } catch (JSONException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * Removes entry i (an out-of-range index is ignored by JSONArray.remove) and drops the cache.
     */
    public void deleteCondition(int i) {
        try {
            JSONArray arr = mContent.getJSONArray(KEY_CONDITIONS);
            arr.remove(i);
            mContent.put(KEY_CONDITIONS, arr);
            conditionsCache = null;
        } catch (JSONException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * Replaces the list with a new empty array, so a JSONArray fetched earlier keeps its entries.
     */
    public void deleteAllConditions() {
        try {
            JSONArray arr = new JSONArray();
            mContent.put(KEY_CONDITIONS, arr);
            conditionsCache = null;
        } catch (JSONException e) {
            throw new RuntimeException("", e);
        }
    }

    @Override
    public String toString() {
        return mContent.toString();
    }

    /**
     * Maps the localized apply-when label back to its stored code; any other text throws
     * IllegalArgumentException.
     */
    public static String policyApplyWhenUi2Json(String json, Context context) {
        String val;
        if (json.equals(context.getString(R.string.policy_condition_apply_when_all))) {
            val = CONDITIONS_VALUE_APPLY_WHEN_ALL;
        } else if (json.equals(context.getString(R.string.policy_condition_apply_when_any))) {
            val = CONDITIONS_VALUE_APPLY_WHEN_ANY;
        } else {
            throw new IllegalArgumentException();
        }
        return val;
    }

    /**
     * Same label-to-code mapping for the two bonus kinds.
     */
    public static String policyBonusTypeUi2Json(String json, Context context) {
        String val;
        if (json.equals(context.getString(R.string.policy_bonus_type_fixed))) {
            val = BONUS_TYPE_FIXED;
        } else if (json.equals(context.getString(R.string.policy_bonus_type_dynamic))) {
            val = BONUS_TYPE_DYNAMIC;
        } else {
            throw new IllegalArgumentException();
        }
        return val;
    }

    /**
     * Label-to-code mapping for the three notification channels.
     */
    public static String policyNotifTypeUi2Json(String json, Context context) {
        String val;
        if (json.equals(context.getString(R.string.policy_notif_type_push))) {
            val = NOTIFICATION_TYPE_PUSH;
        } else if (json.equals(context.getString(R.string.policy_notif_type_email))) {
            val = NOTIFICATION_TYPE_EMAIL;
        } else if (json.equals(context.getString(R.string.policy_notif_type_email_push))) {
            val = NOTIFICATION_TYPE_EP;
        } else {
            throw new IllegalArgumentException();
        }
        return val;
    }

    /**
     * Returns the string resource id for a stored apply-when code, throwing on anything else.
     */
    public static int policyApplyWhenJson2Ui(String json) {
        int ui;
        if (json.equals(CONDITIONS_VALUE_APPLY_WHEN_ALL)) {
            ui = R.string.policy_condition_apply_when_all;
        } else if (json.equals(CONDITIONS_VALUE_APPLY_WHEN_ANY)) {
            ui = R.string.policy_condition_apply_when_any;
        } else {
            throw new IllegalArgumentException();
        }
        return ui;
    }

    /**
     * Label-to-code mapping for all six policy types; must stay in step with policyTypeJson2Ui and
     * the constructor's type check.
     */
    public static String policyTypeUi2Json(String ui, Context context) {
        String val;

        if (ui.equals(context.getString(R.string.policy_type_conditional_lock))) {
            val = AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK;
        } else if (ui.equals(context.getString(R.string.policy_type_unconditional))) {
            val = AppPolicy.TYPE_VALUE_UNCONDITIONAL_LOCK;
        } else if (ui.equals(context.getString(R.string.policy_type_conditional_unlock))) {
            val = AppPolicy.TYPE_VALUE_CONDITIONAL_UNLOCK;
        } else if (ui.equals(context.getString(R.string.policy_type_bonus_time))) {
            val = TYPE_VALUE_BONUS;
        } else if (ui.equals(context.getString(R.string.policy_type_notification))) {
            val = TYPE_VALUE_NOTIFICATION;
        } else if (ui.equals(context.getString(R.string.policy_type_smart_web))) {
            val = TYPE_VALUE_WEB;
        } else {
            throw new IllegalArgumentException();
        }
        return val;
    }

    /**
     * Reverse of policyTypeUi2Json, returning a resource id rather than text.
     */
    public static int policyTypeJson2Ui(String json, Context context) {
        int ui;
        if (json.equals(AppPolicy.TYPE_VALUE_CONDITIONAL_LOCK)) {
            ui = R.string.policy_type_conditional_lock;
        } else if (json.equals(AppPolicy.TYPE_VALUE_UNCONDITIONAL_LOCK)) {
            ui = R.string.policy_type_unconditional;
        } else if (json.equals(AppPolicy.TYPE_VALUE_CONDITIONAL_UNLOCK)) {
            ui = R.string.policy_type_conditional_unlock;
        } else if (json.equals(TYPE_VALUE_BONUS)) {
            ui = R.string.policy_type_bonus_time;
        } else if (json.equals(TYPE_VALUE_NOTIFICATION)) {
            ui = R.string.policy_type_notification;
        } else if (json.equals(TYPE_VALUE_WEB)) {
            ui = R.string.policy_type_smart_web;
        } else {
            throw new IllegalArgumentException();
        }
        return ui;
    }

    /**
     * Unlike the other converters this returns resolved text, and an unknown condition code throws
     * IllegalStateException. The u and g codes are the ones getPolicyLockStatus treats specially.
     */
    public static String conditionTypeJson2Ui(String json, Context context) {
        String ui;
        if ("t".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_time);
        } else if ("n".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_network);
        } else if ("u".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_usage);
        } else if ("f".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_fitness);
        } else if ("b".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_battery);
        } else if ("l".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_location);
        } else if ("g".equals(json)) {
            ui = context.getResources().getString(R.string.policy_condition_type_group);
        } else {
            throw new IllegalStateException();
        }
        return ui;
    }

    /**
     * Resource id for a stored notification channel code.
     */
    public static int notificationTypeJson2Ui(String json, Context context) {
        int ui;
        if (json.equals(NOTIFICATION_TYPE_EMAIL)) {
            ui = R.string.policy_notif_type_email;
        } else if (json.equals(NOTIFICATION_TYPE_PUSH)) {
            ui = R.string.policy_notif_type_push;
        } else if (json.equals(NOTIFICATION_TYPE_EP)) {
            ui = R.string.policy_notif_type_email_push;
        } else {
            throw new IllegalArgumentException();
        }
        return ui;
    }

    /**
     * Resource id for a stored bonus kind code.
     */
    public static int bonusTypeJson2Ui(String json, Context context) {
        int ui;
        if (json.equals(BONUS_TYPE_DYNAMIC)) {
            ui = R.string.policy_bonus_type_dynamic;
        } else if (json.equals(BONUS_TYPE_FIXED)) {
            ui = R.string.policy_bonus_type_fixed;
        } else {
            throw new IllegalArgumentException();
        }
        return ui;
    }

    /**
     * KEY_EXPIRES holds an epoch-millisecond time as text; with no such key the policy never
     * expires. The comparison is strict, so at exactly the expiry millisecond it still counts as
     * active.
     */
    public boolean isExpired() {
        String expires = get(KEY_EXPIRES, null);
        if (expires != null) {
            long expiresVal = Long.valueOf(expires);
            if (System.currentTimeMillis() > expiresVal) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets allowBonusTime to false for bonus policies and true for the others, and sets
     * parentPolicy to this for the duration of the evaluation. Afterwards allowBonusTime is set to
     * false and parentPolicy back to its earlier value, so an outer evaluation sees its own parent
     * again.
     */
    public int getPolicyLockStatus(Context context, PolicyConditionInputData input,
                                   ConditionTrigersContainer triggers) {
        input.allowBonusTime = !TYPE_VALUE_BONUS.equals(get(AppPolicy.KEY_TYPE, ""));
        AppPolicy oldParent = input.parentPolicy;
        input.parentPolicy = this;
        int result = getPolicyLockStatus0(context, input, triggers);
        input.allowBonusTime = false;
        input.parentPolicy = oldParent;
        return result;
    }

    /**
     * Any exception during evaluation is reported to Crashlytics and turned into
     * CONDITION_STATUS_UNKNOWN, so callers never receive a failure.
     */
    private int getPolicyLockStatus0(Context context, PolicyConditionInputData input,
                                     ConditionTrigersContainer triggers) {
        try {
            return getPolicyLockStatusInternal(context, input, triggers);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return CONDITION_STATUS_UNKNOWN;
        }
    }

    private int getPolicyLockStatusInternal(Context context, PolicyConditionInputData input,
                                            ConditionTrigersContainer triggers) {

        int result = CONDITION_STATUS_UNKNOWN;

        // Any remote-status value, whether cache, stub or updated, stops evaluation here.
        if (hasKey(AppPolicy.KEY_REMOTE_STATUS))
            return CONDITION_STATUS_UNKNOWN;

        String type = get(AppPolicy.KEY_TYPE, null);

        if (TYPE_VALUE_BONUS.equals(type)) {
            return CONDITION_STATUS_UNKNOWN;
        }

        // An unconditional lock ignores conditions: locked until KEY_EXPIRES passes, then
        // unlocked. While active, the expiry is merged into the time trigger by taking the earlier
        // time, e.g. a trigger at T+60000 and expiry at T+30000 leaves T+30000.
        if (type.equals(TYPE_VALUE_UNCONDITIONAL_LOCK)) {

            String expires = get(KEY_EXPIRES, null);
            if (expires != null) {
                long expiresVal = Long.valueOf(expires);
                if (System.currentTimeMillis() > expiresVal) {
                    return 0;
                } else {
                    if (triggers.mTimeTrigger.value != null) {
                        triggers.mTimeTrigger.value = Math.min((Long) triggers.mTimeTrigger.value, expiresVal);
                    } else {
                        triggers.mTimeTrigger.value = expiresVal;
                    }
                    triggers.mTimeTrigger.type = "t";
                }
            }
            return CONDITION_STATUS_LOCKED;
        } else if (type.equals(TYPE_VALUE_CONDITIONAL_LOCK)) {
            // A future KEY_DISABLED_UNTIL suspends the lock: the result is unlocked and the
            // trigger's minute value is lowered to the time left, e.g. 150 seconds remaining
            // truncates to 2 minutes.
            String disabledUntil = get(KEY_DISABLED_UNTIL, null);
            if (disabledUntil != null) {
                long disabledUntilVal = Long.valueOf(disabledUntil);
                if (System.currentTimeMillis() < disabledUntilVal) {

                    ConditionTrigger trig = triggers.mTimeTrigger;
                    if (trig != null) {
                        long mins = TimeUnit.MILLISECONDS.toMinutes(disabledUntilVal - System.currentTimeMillis());
                        trig.longValue = Math.min(trig.longValue, mins);
                    }
                    return 0;
                } else if (disabledUntilVal > System.currentTimeMillis()) {
                    if (triggers.mTimeTrigger.value != null) {
                        triggers.mTimeTrigger.value = Math.min((Long) triggers.mTimeTrigger.value, disabledUntilVal);
                    } else {
                        triggers.mTimeTrigger.value = disabledUntilVal;
                    }
                    triggers.mTimeTrigger.type = "t";
                }
            }
        }

        // Every case not returned above falls through to the shared condition evaluation, using
        // the all rule when the key is missing.
        result = getPolicyLockStatus(context, type, getConditions(),
                get(KEY_CONDITIONS_WHEN_TO_APPLY, CONDITIONS_VALUE_APPLY_WHEN_ALL),
                input,
                triggers);
        return result;
    }

    /**
     * Combines conditions into one status. The type fixes two values: the status when the
     * conditions apply (matchResult) and otherwise (result). Conditional lock and notification
     * lock on a match, conditional unlock unlocks on a match, and other types give unknown either
     * way. With no conditions the non-match status is returned, so an empty conditional lock stays
     * unlocked. An unrecognized apply-when code gives unknown.
     */
    public static int getPolicyLockStatus(Context context, String type,
                                          PolicyCondition[] conditions,
                                          String conditsWhenApply,
                                          PolicyConditionInputData input,
                                          ConditionTrigersContainer triggers) {
        if (TYPE_VALUE_BONUS.equals(type)) {
            return CONDITION_STATUS_UNKNOWN;
        }

        // status when the conditions apply, and the status otherwise
        int matchResult;
        int result;
        boolean lockOnMatch = type.equals(TYPE_VALUE_CONDITIONAL_LOCK) ||
                type.equals(TYPE_VALUE_NOTIFICATION);
        if (lockOnMatch) {
            matchResult = CONDITION_STATUS_LOCKED;
            result = CONDITION_STATUS_UNLOCKED;
        } else if (type.equals(TYPE_VALUE_CONDITIONAL_UNLOCK)) {
            matchResult = CONDITION_STATUS_UNLOCKED;
            result = CONDITION_STATUS_LOCKED;
        } else {
            if (type.equals(TYPE_VALUE_BONUS)) {
                return CONDITION_STATUS_UNKNOWN;
            }
            matchResult = CONDITION_STATUS_UNKNOWN;
            result = CONDITION_STATUS_UNKNOWN;
        }

        if (conditions.length == 0) {
            return result;
        }

        int i;
        // Any rule: the loop does not stop at the first match, so every condition is evaluated and
        // each plain match is added to mMatchedTriggerConditions. Example: a conditional lock with
        // a failing time condition and a matching network condition ends LOCKED.
        if (conditsWhenApply.equals(CONDITIONS_VALUE_APPLY_WHEN_ANY)) {
            for (i = 0; i < conditions.length; ++i) {
                // A usage condition met with a negative usageMinuts makes the whole result
                // unknown, even if earlier conditions already matched.
                if ("u".equals(conditions[i].getType()) &&
                        input.usageMinuts < 0) {
                    return CONDITION_STATUS_UNKNOWN;
                }

                // A group counts as matched only when its own evaluation returns exactly
                // matchResult; an unknown group result ends evaluation only when usage is
                // negative.
                if ("g".equals(conditions[i].getType())) {
                    int expr = conditions[i].groupMatch(context, type, input, triggers);
                    if (expr == CONDITION_STATUS_UNKNOWN && input.usageMinuts < 0)
                        return CONDITION_STATUS_UNKNOWN;
                    if (expr != matchResult)
                        continue;
                } else {
                    if (!conditions[i].match(context, input, triggers))
                        continue;
                    triggers.mMatchedTriggerConditions.add(conditions[i].getType());
                }

                result = matchResult;
            }
            return result;
        } else if (conditsWhenApply.equals(CONDITIONS_VALUE_APPLY_WHEN_ALL)) {
            // All rule: matchResult starts as the match status and is overwritten with the
            // non-match status once any condition fails; later conditions are still evaluated.
            // Example: a conditional unlock whose second of two plain conditions fails returns
            // LOCKED.
            for (i = 0; i < conditions.length; ++i) {
                if ("u".equals(conditions[i].getType()) &&
                        input.usageMinuts < 0) {
                    return CONDITION_STATUS_UNKNOWN;
                }

                // Here a group passes unless it returns the non-match status, so an unknown group
                // result does not fail the set when usage is non-negative.
                if ("g".equals(conditions[i].getType())) {
                    int expr = conditions[i].groupMatch(context, type, input, triggers);
                    if (expr == CONDITION_STATUS_UNKNOWN && input.usageMinuts < 0)
                        return CONDITION_STATUS_UNKNOWN;
                    if (expr != result)
                        continue;
                } else if (conditions[i].match(context, input, triggers)) {
                    triggers.mMatchedTriggerConditions.add(conditions[i].getType());
                    continue;
                }

                // one condition failed, so the whole set does not apply
                matchResult = result;
            }
            return matchResult;
        }
        return CONDITION_STATUS_UNKNOWN;
    }

    /**
     * Adds this bonus policy's minutes to bonusResult, which callers can share across policies to
     * build a total. Nothing is added if the policy has expired, its bonus value is not a number,
     * or its conditions do not hold. Conditions and dynamic usage use a fresh input built from
     * prefs, copying only network, fitness and group data from inputData.
     */
    public void getBonusStatus(Context context, PrefUtils prefs,
                               String policyKey,
                               BonusStatusResult bonusResult,
                               PolicyConditionInputData inputData,
                               ConditionTrigersContainer triggers) {

        String expires = get(KEY_EXPIRES, null);
        if (expires != null) {
            long expiresVal = Long.valueOf(expires);
            if (System.currentTimeMillis() > expiresVal)
                return;
        }

        PolicyConditionInputData input = null;
        // A missing bonus value means zero minutes rather than skipping the policy.
        String bonusVal = get(KEY_BONUS_VALUE, "0");
        long val;
        try {
            val = Long.valueOf(bonusVal);
        } catch (Exception e) {
            return;
        }
        PolicyCondition[] conditions = getConditions();

        if (conditions.length > 0) {
            // Having any conditions marks the result dynamic even for a fixed bonus.
            bonusResult.mStatus = BONUS_TYPE_DYNAMIC;
            input = new PolicyConditionInputData(prefs);
            if (inputData != null) {
                input.network = inputData.network;
                input.fitnessInfo = inputData.fitnessInfo;
                input.mGroupKeys = inputData.mGroupKeys;
                input.mGroups = inputData.mGroups;
            }
            input.usageMinuts = calcBonusUsage(context, prefs, policyKey,
                    triggers.mUsageRequestCache, input);

            String conditsWhenApply = get(KEY_CONDITIONS_WHEN_TO_APPLY,
                    CONDITIONS_VALUE_APPLY_WHEN_ALL);
            // lock starts true under the all rule (a) and false under the any rule (o); the loops
            // below then move it.
            boolean lock =
                    CONDITIONS_VALUE_APPLY_WHEN_ALL.endsWith(conditsWhenApply);
            boolean strict = conditsWhenApply.equals(CONDITIONS_VALUE_APPLY_WHEN_ANY);
            int i;
            // The any rule sets lock on a match, the all rule clears it on a failure; both loops
            // call match on every condition, which may update triggers.
            if (strict) {
                for (i = 0; i < conditions.length; ++i) {
                    if (conditions[i].match(context, input, triggers))
                        lock = true;
                }
            } else if (conditsWhenApply.equals(CONDITIONS_VALUE_APPLY_WHEN_ALL)) {
                for (i = 0; i < conditions.length; ++i) {
                    if (!conditions[i].match(context, input, triggers))
                        lock = false;
                }
            }
            if (!lock)
                return;
        }

        // A fixed bonus adds its full value once the checks above have passed.
        String bonusType = get(KEY_BONUS_TYPE, BONUS_TYPE_FIXED);
        if (BONUS_TYPE_FIXED.equals(bonusType)) {
            bonusResult.mValueMinutes += val;


        } else {
            // A dynamic bonus grants at most the minutes already used today by the policy's apps.
            // If no input was built for conditions, one is built here; failures while copying from
            // inputData or counting usage are logged and reported, and the partly filled input is
            // used.
            if (input == null) {
                input = new PolicyConditionInputData(prefs);
                try {
                    input.network = inputData.network;
                    input.fitnessInfo = inputData.fitnessInfo;
                    input.mGroupKeys = inputData.mGroupKeys;
                    input.mGroups = inputData.mGroups;
                    input.usageMinuts = calcBonusUsage(context, prefs, policyKey, triggers.mUsageRequestCache,
                            input);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Example: value 30 and usage 12 add 12 minutes; because 12 is below 30, the time
            // trigger is pulled to no later than two minutes from now and the status becomes
            // dynamic.
            long mins = Math.min(input.usageMinuts, val);
            bonusResult.mValueMinutes += mins;
            if (mins < val) {
                ConditionTrigger t = triggers.mTimeTrigger;
                t.type = "t";
                if (t.value == null)
                    t.value = Long.MAX_VALUE;
                t.value = Math.min((Long) t.value,
                        System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));
                bonusResult.mStatus = BONUS_TYPE_DYNAMIC;
            }
        }
    }

    /**
     * Named policies, such as nested children, count their own assigned apps; the others use the
     * apps locked under policyKey in prefs.
     */
    private long calcBonusUsage(Context context, PrefUtils prefUtils,
                                String policyKey, PrefUtils.UsageStatsResultCacheContainer cacheContainer,
                                PolicyConditionInputData inputData) {
        Collection<String> apps;
        if (hasKey(KEY_POLICY_NAME)) {
            apps = getAssignedApps();
        } else {
            apps = prefUtils.getAppsLockForPolicy(policyKey).getAll().keySet();
        }

        return calcUsageForApps(context, prefUtils, apps, cacheContainer, inputData);
    }

    /**
     * Sums today's per-app usage minutes; the day range comes from parsing the localized str_today
     * period, and usage is fetched once through the shared cache container. An empty app list
     * returns 0 without reading usage data.
     */
    private long calcUsageForApps(Context context, PrefUtils prefUtils,
                                  Collection<String> apps, PrefUtils.UsageStatsResultCacheContainer cacheContainer,
                                  PolicyConditionInputData inputData) {
        long total = 0;
        if (apps.size() > 0) {
            long[] today = Utils.timePeriodToArray(
                    context.getString(R.string.str_today),
                    context.getResources());
            Map<String, Long> usageMap = prefUtils
                    .getUsage(today[0], today[1],
                            cacheContainer);

            for (String app : apps) {
                total += Utils.calcUsageStatsMntForApp(usageMap, app,
                        inputData.mGroups, prefUtils);
            }
        }
        return total;
    }


    /**
     * Null maps to unknown, notification and bonus get their own groups, and every other type,
     * including web and all lock types, counts as a restriction.
     */
    public static String policyType2GroupType(String type) {
        String appPolicyGroupType;
        if (type == null)
            appPolicyGroupType = AppPolicy.APP_POLICY_GROUP_TYPE_UNKNOWN;
        else if (type.equals(AppPolicy.TYPE_VALUE_NOTIFICATION))
            appPolicyGroupType = AppPolicy.APP_POLICY_GROUP_TYPE_NOTIF;
        else if (type.equals(AppPolicy.TYPE_VALUE_BONUS))
            appPolicyGroupType = AppPolicy.APP_POLICY_GROUP_TYPE_BONUS;
        else
            appPolicyGroupType = AppPolicy.APP_POLICY_GROUP_TYPE_RESTRICTION;
        return appPolicyGroupType;
    }

    @Override
    public int hashCode() {
        // Hash of the JSON text, so it depends on key order in mContent; policies with identical
        // text hash alike.
        return mContent.toString().hashCode();
    }

    /**
     * Hands Gson the policy's JSON by reparsing its text, so the output mirrors mContent.
     */
    public static class PolicyGsonSerializer implements JsonSerializer<AppPolicy> {
        @Override
        public JsonElement serialize(AppPolicy policy, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonParser().parse(policy.toString());
        }
    }

    /**
     * Converts the Gson tree to text and parses it into a new org.json object; malformed content
     * surfaces as JsonParseException.
     */
    public static class PolicyGsonDeserializer implements JsonDeserializer<AppPolicy> {
        @Override
        public AppPolicy deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

            JsonObject object = json.getAsJsonObject();
            try {
                return new AppPolicy(new JSONObject(object.toString()));
            } catch (JSONException e) {
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Accumulator for getBonusStatus: mValueMinutes sums granted minutes, and mStatus turns
     * dynamic when a contributing policy has conditions or grants less than its full dynamic
     * value.
     */
    public static class BonusStatusResult {
        public String mStatus = BONUS_TYPE_FIXED;
        public long mValueMinutes = 0;
    }


}
