/*
 * Stores one client's web and app-locking data in Android SharedPreferences files whose names are
 * built from a per-client file name. The master policy file holds package lock flags and also
 * group marker keys of the form ".g<id>(<name>)". Each group's members live in their own file
 * named after the ".g<id>" part. updateStats keeps daily usage durations in one file per weekday,
 * and that file is reset when its stored day-of-year no longer matches today. export and
 * importData turn groups, policies and browser stats into a Gson tree and back, and each returns a
 * hash of the serialized data. Settings edits build up in a cached editor until apply() flushes
 * them and drops the cached editors.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AccessibilityLockService;
import com.evdevel.apctools.locker.lock.NSListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class DomainCollectorPrefUtils {

    /**
     * Key inside each weekday stats file that records which day of the year the file's durations
     * belong to.
     */
    public static final String STATS_DAY_OF_YEAR_KEY = "";

    private static final String PREF_FILE = "com.evdevel.domains";

    public static final String WEB_DATA_STATS_KEY = "stats";

    /**
     * Declared here but not read or written by any method in this class.
     */
    private static HashMap<String, String> mAppPolicyTypeCache = new HashMap<>();

    private static final String PREF_FILE_APPS_INFO_PREFIX = "com.evdevel.domains.getAppsLockForPolicy";
    private static final String PREF_FILE_APPS_PREFIX = "com.evdevel.domains.getAppsLockForPolicy";
    private static final String PREF_FILE_GROUPS_PREFIX= "com.evdevel.domains.group";
    private static final String PREF_FILE_POLICIES_PREFIX = "com.evdevel.domains.policies";
    private static final String PREF_FILE_STATS = "com.evdevel.domains.stats";

    public static final String PREF_FILE_CLIENT_DEFAULT = "default";

    private static final String MASTER_POLICY_NAME = "";

    private final String prefFileName;
    private final String settingsFileName;
    private final String appsFileName;
    private final String groupsPrefFileName;
    /**
     * Cache from policy name to its opened preferences file, filled lazily by
     * getAppsLockForPolicy; clear() only empties the files held here.
     */
    private final HashMap<String, SharedPreferences> mAppsPoliciesAssignment;
    private final String policiesFileName;


    private SharedPreferences mPrefs;

    private final PrefUtils parentPrefUtils;
    /**
     * Cache from a group's ".g<id>" file key to its member preferences, filled lazily by
     * getGroupStorageForName.
     */
    private final HashMap<String, SharedPreferences> mAppGroupsAssignment = new HashMap<>();
    private SharedPreferences.Editor mAppInfoCacheEditor;
    private SharedPreferences.Editor mSettingsEditor;
    private Context mContext;
    private SharedPreferences mAppInfoCache;
    /**
     * Day of week of the stats file currently open; -1 makes the first updateStats call open a
     * file.
     */
    private int mStatsWeekIndex = -1;
    private SharedPreferences.Editor mStatsEditor;
    private SharedPreferences mStats;
    /**
     * Reused calendar so each stats update does not allocate a new one.
     */
    private Calendar mUpdateStatsCal;
    private SharedPreferences.Editor mPolicyStateEditor;


    /**
     * Derives every file name from fileName, so two instances with different names keep fully
     * separate data under the same Context.
     */
    public DomainCollectorPrefUtils(Context context, String fileName, PrefUtils parentUtils){
        mContext = context;
        prefFileName = fileName;
        settingsFileName = PREF_FILE +"." + prefFileName;
        appsFileName = PREF_FILE_APPS_PREFIX + "." + prefFileName;
        groupsPrefFileName = PREF_FILE_GROUPS_PREFIX + "." + prefFileName;
        mAppsPoliciesAssignment = new HashMap<>();
        policiesFileName = PREF_FILE_POLICIES_PREFIX + "." + prefFileName;
        mPrefs = mContext.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        parentPrefUtils = parentUtils;

        // The default whitelist and blacklist groups must always exist.
        SharedPreferences masterSP = getAppsLockForPolicy();
        // The check uses the full fixed-id marker key, and addGroup also returns early if a group
        // with that name already exists, so repeated construction does not add duplicates.
        if (!masterSP.contains(".g"+ 9223372036854755807L+"(whitelist)")){
            addGroup("whitelist", 9223372036854755807L);
        }

        if (!masterSP.contains(".g"+ 9223372036854765807L+"(blacklist)")){
            addGroup("blacklist", 9223372036854765807L);
        }


    }

    public String getSettingsFileName(){
        return settingsFileName;
    }


    public Context getContext() {
        return mContext;
    }

    /**
     * Clears the settings file, each policy file opened so far through mAppsPoliciesAssignment,
     * and the app-info cache; group member files and stats files are left as they are.
     */
    public void clear() {
        mPrefs.edit().clear().commit();
        for (SharedPreferences sharedPreferences : mAppsPoliciesAssignment.values()) {
            sharedPreferences.edit().clear().commit();
        }
        getAppInfoCacheEditor().clear().commit();
    }

    private StatsCollector browserStatsCollector;

    /**
     * Created lazily on first use with a name of ".browser." plus the client file name, then
     * reused.
     */
    public StatsCollector getBrowserStatsCollector(){
        if (browserStatsCollector == null){
            browserStatsCollector = new StatsCollector(mContext, ".browser."+prefFileName);
        }
        return browserStatsCollector;
    }

    /**
     * Expects a full group key such as ".g42(work)", reads the members from the ".g42" file, and
     * stores the summed durations of the members under that key, replacing any earlier value.
     */
    public void updateGroupStats(String groupFileName){
        SharedPreferences display = getGroupStorageForName(extractGroupFileNameFromKey(groupFileName));
        Set<String> checkAppPackages = display.getAll().keySet();
        // A zero delta changes nothing stored, but it makes sure mStats points at today's weekday
        // file, which the sum below reads.
        updateStats(groupFileName, 0, true);
        Map<String, ?> durations = mStats.getAll();
        long sum = 0;
        for (String pkg :  checkAppPackages) {
            // Skips the day marker key so it is never added to the total.
            if (pkg.equals(STATS_DAY_OF_YEAR_KEY)){
                continue;
            }
            Long duration = (Long) durations.get(pkg);
            if (duration != null){
                sum += duration;
            }
        }
        updateStats(groupFileName, sum, false);
    }

    public void updateStats(String name, long duration) {
        updateStats(name, duration, true);
    }

    /**
     * Durations go into a file named after the current day of week, so at most seven day files
     * exist per client. When accumulateToLast is true, delta is added to the stored value, so 300
     * on top of a stored 1200 gives 1500; when false, delta replaces it.
     */
    public void updateStats(String name, long delta, boolean accumulateToLast) {
        if (mUpdateStatsCal == null){
            mUpdateStatsCal = Calendar.getInstance();
        }
        mUpdateStatsCal.setTimeInMillis(System.currentTimeMillis());
        int weekDay = mUpdateStatsCal.get(Calendar.DAY_OF_WEEK);


        // Runs on the first call and whenever the weekday changes; the editor of the old day's
        // file is committed before switching so its pending values are saved.
        if (weekDay != mStatsWeekIndex || mStatsEditor == null){
            mStatsWeekIndex = weekDay;
            if (mStatsEditor != null) mStatsEditor.commit();
            mStats = mContext.getSharedPreferences(PREF_FILE_STATS + weekDay + "." + prefFileName, Context.MODE_PRIVATE);
            mStatsEditor = mStats.edit();

            long statsDayOfYear;
            try {
                statsDayOfYear = mStats.getLong(STATS_DAY_OF_YEAR_KEY, -1);
            } catch(ClassCastException e) {
                // A day marker stored as an int makes getLong throw, so it is read again as an
                // int.
                statsDayOfYear = mStats.getInt(STATS_DAY_OF_YEAR_KEY, -1);
                // we know the type of old value (int), should never to halt here.
            }

            // A weekday file left from an earlier week holds a different day-of-year, so it is
            // wiped and stamped with today's value before use. For example, a Monday file stamped
            // 120 is cleared when opened on day 127.
            if (statsDayOfYear == -1 || statsDayOfYear != mUpdateStatsCal.get(Calendar.DAY_OF_YEAR)){
                mStatsEditor.clear();
                mStatsEditor.putLong(STATS_DAY_OF_YEAR_KEY, mUpdateStatsCal.get(Calendar.DAY_OF_YEAR));
                mStatsEditor.commit();
            }
        }

        if (accumulateToLast){
            long duration = mStats.getLong(name, 0);
            duration += delta;
            mStatsEditor.putLong(name, duration);
        } else {
            mStatsEditor.putLong(name, delta);
        }
        // The editor stays open after apply(), and later calls keep writing into it until the
        // weekday changes.
        mStatsEditor.apply();
    }

    public String getPrefFileName() {
        return prefFileName;
    }

    /**
     * Any file name other than PREF_FILE_CLIENT_DEFAULT counts as remote.
     */
    public boolean isRemoteClient() {
        return !PREF_FILE_CLIENT_DEFAULT.equals(prefFileName);
    }


    /**
     * Created once and shared by put, removeKey and putString, so their edits stay pending until
     * apply() flushes this editor and sets it back to null.
     */
    public SharedPreferences.Editor getSettingsEditor(){
        if (mSettingsEditor == null){
            mSettingsEditor = mPrefs.edit();
        }
        return mSettingsEditor;
    }

    /**
     * Calls appsInfo() first so mAppInfoCache is open before an editor is made from it.
     */
    public SharedPreferences.Editor getAppInfoCacheEditor(){
        appsInfo();
        if (mAppInfoCacheEditor == null){
            mAppInfoCacheEditor = mAppInfoCache.edit();
        }
        return mAppInfoCacheEditor;
    }

    public SharedPreferences prefs(){
        return mPrefs;
    }

    public SharedPreferences getAppsLockForPolicy(){
        return getAppsLockForPolicy(MASTER_POLICY_NAME);
    }



    /**
     * A non-empty policy name gets its own file with the name as a suffix, and an empty name uses
     * the base apps file; each file is opened once and then served from the cache.
     */
    public SharedPreferences getAppsLockForPolicy(String policyName) {
        SharedPreferences sharedPreferences = mAppsPoliciesAssignment.get(policyName);
        if (sharedPreferences == null){
            if (policyName.length() > 0){
                sharedPreferences = mContext.getSharedPreferences(appsFileName + "." + policyName, Context.MODE_PRIVATE);
            } else {
                sharedPreferences = mContext.getSharedPreferences(appsFileName, Context.MODE_PRIVATE);
            }
            mAppsPoliciesAssignment.put(policyName, sharedPreferences);
        }
        return sharedPreferences;
    }

    /**
     * In the master policy the package key stays with the value false, so it is still listed by
     * getAllRecordedApps; in other policies the key is removed.
     */
    public void removePolicyForPackage(String policyName, String packageName) {
        SharedPreferences.Editor editor = getAppsLockForPolicy(policyName).edit();
        if (MASTER_POLICY_NAME.equals(policyName)) {
            editor.putBoolean(packageName, false);
        }else{
            editor.remove(packageName);
        }
        editor.apply();
    }


    public void addPolicyForPackage(String policyName, String packageName) {
        SharedPreferences.Editor editor = getAppsLockForPolicy(policyName).edit();
        editor.putBoolean(packageName, true);
        editor.apply();

    }

    /**
     * Turns a numeric id into the ".g<id>" key used for group member files, so 42 becomes ".g42".
     */
    public SharedPreferences getGroupStorageForName(long groupId) {
        return getGroupStorageForName(".g"+ groupId);
    }

    public SharedPreferences getGroupStorageForName(String sharePrefName) {
        SharedPreferences displayEditor = mAppGroupsAssignment.get(sharePrefName);
        if (displayEditor == null){
            displayEditor = mContext.getSharedPreferences(groupsPrefFileName + "."+sharePrefName, Context.MODE_PRIVATE);
            mAppGroupsAssignment.put(sharePrefName, displayEditor);
        }
        return displayEditor;
    }

    /**
     * Uses the current time in milliseconds as the new group's id. If a group with this name
     * already exists, its ".g<id>" file name is returned; otherwise the marker key is written and
     * null is returned.
     */
    public String addGroup(String groupName){
        String fileName = getFileNameForGroup(groupName);
        if (fileName != null) return fileName;
        long groupIt = System.currentTimeMillis();
        fileName = ".g"+groupIt+"("+groupName+")";
        SharedPreferences.Editor editor = getAppsLockForPolicy().edit();
        // The marker value false keeps group keys out of getMasterLockedApps, which only collects
        // true entries.
        editor.putBoolean(fileName, false);
        apply(editor);
        return null;
    }
    /**
     * Same as the one-argument version but with a caller-given id, which importData uses to keep
     * ids and the fixed whitelist and blacklist ids.
     */
    public String addGroup(String groupName, long groupIt){
        String fileName = getFileNameForGroup(groupName);
        if (fileName != null) return fileName;
        fileName = ".g"+groupIt+"("+groupName+")";
        SharedPreferences.Editor editor = getAppsLockForPolicy().edit();
        editor.putBoolean(fileName, false);
        apply(editor);
        return null;
    }


    /**
     * Wraps the web data under "web" in stringBuffer, and returns the hash of the web object's
     * JSON on its own, without the wrapper.
     */
    public long export(boolean includeStats, StringBuffer stringBuffer) throws JSONException {
        Gson gson = Utils.getGson();
        JsonObject result = new JsonObject();
        JsonObject webJson = export(includeStats);
        result.add("web", webJson);
        stringBuffer.append(gson.toJson(result));
        return gson.toJson(webJson).hashCode();
    }


    public JsonObject export(boolean includeStats) throws JSONException {
        Gson gson = Utils.getGson();

        JsonObject webJsonObject = new JsonObject();

        // Service-state flags and the supported-browser string describe this device, so they are
        // only added for the default client, and a flag is only written when its service is not
        // running.
        if (!parentPrefUtils.isRemoteClient()) {
            if (!Utils.isMyServiceRunning(getContext(), AccessibilityLockService.class)) {
                webJsonObject.addProperty("accessibility", false);
            }
            if (!Utils.isMyServiceRunning(getContext(), NSListener.class)) {
                webJsonObject.addProperty("notif", false);
            }
        }

        Map<GroupContainer, SharedPreferences> groups = getAllGroups();
        JsonArray groupsArray = new JsonArray();

        for (GroupContainer container : groups.keySet()){
            JsonObject groupObject = new JsonObject();
            try {
                JsonElement containerElement = gson.toJsonTree(container);
                groupObject.add("_", containerElement);
                // Each group becomes an object with its container under "_" and its member package
                // names under the empty key; a group that fails to serialize is skipped.
                groupObject.add("", gson.toJsonTree(groups.get(container).getAll().keySet().toArray(new String[0])));
                groupsArray.add(groupObject);
            } catch (Exception e){ e.printStackTrace(); }
        }

        webJsonObject.add("groups", groupsArray);

        String[] policiesNames = parentPrefUtils.getAppPolicyNames(false);
        JsonArray policies = new JsonArray();

        // Each policy's packages are written as 1 for a true flag and 0 for anything else; a
        // policy with no keys is left out of "plc".
        for  (String policyName : policiesNames){
            JsonObject sb = new JsonObject();
            JsonObject policyNameJson = new JsonObject();
            policyNameJson.addProperty("name", policyName);
            sb.add("_", policyNameJson);
            SharedPreferences policiesSP = getAppsLockForPolicy(policyName);
            Map<String, ?> appsMapForPolicy = policiesSP.getAll();
            Map<String, Byte> appsArray = new HashMap<>();
            for (String key : appsMapForPolicy.keySet()){
                try {
                    // getBoolean throws on a key holding a non-boolean value, and the catch then
                    // drops only that key.
                    if (policiesSP.getBoolean(key, false)) {
                        appsArray.put(key, (byte) 1);
                    } else {
                        appsArray.put(key, (byte)0);
                    }
                } catch (Exception e){ e.printStackTrace(); }
            }
            sb.add("", gson.toJsonTree(appsArray));
            if (appsMapForPolicy.size() > 0) {
                policies.add(sb);
            }
        }
        webJsonObject.add("plc", policies);


        if (!parentPrefUtils.isRemoteClient()) {
            webJsonObject.addProperty(
                "sbr",
                Utils.getSupportedBrowsersString(getContext(), parentPrefUtils).toString()
            );
        }


        StatsCollector browserStatsCollector = getBrowserStatsCollector();

        // The stats collector is created even when stats are not exported.
        if (includeStats && !parentPrefUtils.isRemoteClient()) {
            JsonElement stats = browserStatsCollector.export();
            webJsonObject.add("stats", stats);
        }

        return webJsonObject;
    }

    /**
     * Expects the same top-level shape that export(boolean, StringBuffer) writes, with the web
     * data under "web".
     */
    public void importData(String objToImport) throws JSONException {
        Gson gson = Utils.getGson();
        JsonObject jsonObject = gson.fromJson(objToImport, JsonElement.class).getAsJsonObject();
        jsonObject = jsonObject.getAsJsonObject("web");
        importData(gson, jsonObject);
    }


    public long importData(Gson gson, JsonObject webJsonObject) throws JSONException {
        if (webJsonObject.has(DomainCollectorPrefUtils.WEB_DATA_STATS_KEY)) {
            JsonArray statsArray = webJsonObject.getAsJsonArray(DomainCollectorPrefUtils.WEB_DATA_STATS_KEY);
            getBrowserStatsCollector().importStats(statsArray);
            // stats should not be affected by the diff checking. removing stats from diff eval string
            webJsonObject.remove(DomainCollectorPrefUtils.WEB_DATA_STATS_KEY);
        }

        // Serialized after stats are removed and before any other changes, so the hash covers only
        // groups, policies and the other remaining fields.
        String diffString = gson.toJson(webJsonObject);

        JsonArray groupsWrapperArray = webJsonObject.getAsJsonArray("groups");

        Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> groups = getAllGroups();
        // Every existing group is deleted first, so groups missing from the input disappear rather
        // than being merged.
        for (DomainCollectorPrefUtils.GroupContainer container : groups.keySet()){
            deleteGroup(extractGroupNameFromKey(container.key));
        }

        for (int i = 0; i < groupsWrapperArray.size(); i++){
            try {
                JsonObject groupJsonObject = groupsWrapperArray.get(i).getAsJsonObject();
                GroupContainer containerMock = gson.fromJson(groupJsonObject.getAsJsonObject("_"), GroupContainer.class);
                String[] groupApps = gson.fromJson(groupJsonObject.getAsJsonArray(""), String[].class);
                // Only the container's key is read from the input; for example ".g42(work)" gives
                // id 42 and name "work", so the group keeps the same id and member file as on the
                // sending side.
                Long groupId = extractGroupIdFileFromKey(containerMock.key);
                addGroup(extractGroupNameFromKey(containerMock.key), groupId);
                for (String app : groupApps){
                    // addAppToGroup removes each package from every other group, so a package
                    // listed in two imported groups ends up only in the later one.
                    addAppToGroup(groupId, app);
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        JsonArray policiesArray = webJsonObject.getAsJsonArray("plc");
        for (int i = 0; i < policiesArray.size(); i++){
            try {
                JsonObject policyObjectJson = policiesArray.get(i).getAsJsonObject();
                String policyNameStr = policyObjectJson.getAsJsonObject("_").get("name").getAsString();
                SharedPreferences.Editor policyLockedApps = getAppsLockForPolicy(policyNameStr).edit();
                // The policy file is cleared in the same editor before the new flags are put, so
                // it ends up holding exactly the imported packages once applied.
                policyLockedApps.clear();
                JsonObject appsJsonObj = policyObjectJson.getAsJsonObject("");

                Map<String, Byte> packageName = gson.fromJson(appsJsonObj, new TypeToken<HashMap<String, Byte>>(){}.getType());
                for (String pkg : packageName.keySet()){
                    try {
                        // A byte value of 1 is stored as true and any other value as false, the
                        // reverse of the mapping export uses.
                        Boolean disabled = packageName.get(pkg) == 1;
                        policyLockedApps.putBoolean(pkg, disabled);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                policyLockedApps.apply();
            } catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Flushes the pending settings and app-info editors and the parent's pending changes.
        apply();
        return diffString.hashCode();
    }

    /**
     * Scans the master policy file for keys starting with '.', and the per-key helper adds only
     * well-formed ".g<id>(<name>)" keys, each mapped to its member file.
     */
    public Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences>  getAllGroups() {
        SharedPreferences displayInfo = getAppsLockForPolicy();
        Set<String> checkAppPackages = displayInfo.getAll().keySet();
        Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> result = new HashMap<>();
        for (String pkg : checkAppPackages) {
            if (pkg.length() != 0 && pkg.charAt(0) == '.'){
                extractGroupNameFromKey(pkg, result);
            }
        }
        return result;
    }

    public void addAppToGroup(long groupId, String pkgToAdd){
        addAppToGroup(".g"+groupId, pkgToAdd);
    }

    /**
     * Removes the package from every group other than fileName, so a package is a member of at
     * most one group. A null fileName only removes the package from all groups.
     */
    public void addAppToGroup(String fileName, String pkgToAdd) {
        Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> allGroups = getAllGroups();
        for (DomainCollectorPrefUtils.GroupContainer container : allGroups.keySet()) {
            String groupFileName = container.fileName;
            if (fileName != null && groupFileName.equals(fileName)) continue;
            removeAppFromGroup(groupFileName, pkgToAdd);
        }
        if (fileName == null) {
            apply();
            return;
        }
        SharedPreferences blacklistStorage = getGroupStorageForName(fileName);
        // Only the presence of the key counts as membership; the stored value is never read.
        if (!blacklistStorage.contains(pkgToAdd)){
            // we do not care of the value, can be anything
            SharedPreferences.Editor editor = blacklistStorage.edit();
            editor.putBoolean(pkgToAdd, true).commit();
        }
        apply();
    }


    public void removeAppFromGroup(long blacklistIt, String pkg) {
        removeAppFromGroup(".g"+blacklistIt, pkg);
    }

    /**
     * Commits at once, so the removal is saved before this method returns.
     */
    public void removeAppFromGroup(String fileName, String pkg) {
        SharedPreferences blacklistStorage = getGroupStorageForName(fileName);
        if (blacklistStorage.contains(pkg)) {
            blacklistStorage.edit().remove(pkg).commit();
        }
    }


    /**
     * Empties every group's member list but keeps the group marker keys, so the groups still exist
     * with no members.
     */
    public void cleanAllAppGroups() {
        Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> groups = getAllGroups();
        for (DomainCollectorPrefUtils.GroupContainer groupName : groups.keySet()){
            groups.get(groupName).edit().clear().apply();
        }
    }

    /**
     * Looks up the group's ".g<id>" file by name, empties it and removes the marker key rebuilt
     * from that file name and the group name.
     */
    public void deleteGroup(String groupName){
        String fileName = getFileNameForGroup(groupName);
        SharedPreferences.Editor cleaner = getGroupStorageForName(fileName).edit();
        cleaner.clear();
        cleaner.commit();
        SharedPreferences apps = getAppsLockForPolicy();
        SharedPreferences.Editor editor = apps.edit();
        editor.remove(fileName+"("+groupName+")");
        editor.commit();
    }

    /**
     * Only the marker key changes; the member file is keyed by ".g<id>" alone, so members stay
     * with the renamed group. An unknown oldName does nothing.
     */
    public void renameGroup(String oldName, String newName) {
        String fileName = getFileNameForGroup(oldName);
        if (fileName == null) return;
        SharedPreferences allGroups = getAppsLockForPolicy();
        SharedPreferences.Editor editor = allGroups.edit();
        String trim = fileName + "("+oldName+")";
        Boolean storage = allGroups.getBoolean(trim, false);
        editor.remove(trim);
        editor.putBoolean(fileName + "("+newName+")", storage);
        editor.commit();
    }


    /**
     * Returns the ".g<id>" part of the marker whose bracketed name equals blacklistName exactly,
     * or null. Example: for ".g42(work)" and "work", '(' is at 4, the name is found at 5, the
     * character before it is '(', and 5 + 4 + 1 equals the length 10, so ".g42" is returned.
     */
    public String getFileNameForGroup(String blacklistName) {
        SharedPreferences displayEditor = getAppsLockForPolicy();
        Set<String> checkAppPackages = displayEditor.getAll().keySet();
        for (String pkg : checkAppPackages) {
            if (pkg.length() == 0 || pkg.charAt(0) != '.') continue;

            int index = pkg.indexOf(blacklistName, pkg.indexOf('('));
            if (index <= 0) continue;

            int startIndex = index - 1;
            // The length check makes sure the name is followed only by the closing bracket, so
            // "work" does not match ".g42(workshop)".
            if (pkg.charAt(startIndex) != '(' || index + blacklistName.length() + 1 != pkg.length()) continue;

            return pkg.substring(0, startIndex);
        }
        return null;
    }

    /**
     * Takes the text between the first '(' and the last ')', so ".g42(a(b))" gives "a(b)"; keys
     * without ".g" or brackets in order give null.
     */
    public static String extractGroupNameFromKey(String pkg) {
        if (!pkg.startsWith(".g")) return null;

        int startPos = pkg.indexOf('(');
        int endPos = pkg.lastIndexOf(')');
        if (endPos != -1 && startPos != -1 && endPos > startPos) {
            return pkg.substring(startPos + 1, endPos);
        }
        return null;
    }

    /**
     * Returns the part before the first '(', so ".g42(work)" becomes ".g42", the name of the
     * group's member file.
     */
    public static String extractGroupFileNameFromKey(String pkg) {
        if (!pkg.startsWith(".g")) return null;

        int startPos = pkg.indexOf('(');
        if (startPos == -1) return null;
        return pkg.substring(0, startPos);
    }


    /**
     * Parses the digits between ".g" and '(' as a Long; a non-numeric id makes Long.valueOf throw
     * NumberFormatException.
     */
    public static Long extractGroupIdFileFromKey(String pkg) {
        if (!pkg.startsWith(".g")) return null;

        int startPos = pkg.indexOf('(');
        if (startPos == -1) return null;

        return Long.valueOf(pkg.substring(2, startPos));
    }

    /**
     * Adds one GroupContainer for a well-formed group key to result, with the two fixed-id groups
     * shown under their localized string titles instead of their stored names. Any key whose id
     * fails to parse is skipped because the exception is caught.
     */
    public void extractGroupNameFromKey(String pkg, Map<DomainCollectorPrefUtils.GroupContainer, SharedPreferences> result) {
        try {
            if (pkg.startsWith(".g")) {
                int startPos = pkg.indexOf('(');
                int endPos = pkg.lastIndexOf(')');
                if (endPos != -1 && startPos != -1 && startPos >= 2 && endPos > startPos) {
                    String name = pkg.substring(startPos + 1, endPos);
                    Long groupLong = Long.valueOf(pkg.substring(2, startPos));
                    if (groupLong == 9223372036854755807L) {
                        name = mContext.getString(R.string.website_whitelist_tit);
                    } else if (groupLong == 9223372036854765807L) {
                        name = mContext.getString(R.string.website_blacklist_tit);
                    }
                    String keyFile = pkg.substring(0, startPos);
                    SharedPreferences groupStorageForName = getGroupStorageForName(keyFile);


                    result.put(new DomainCollectorPrefUtils.GroupContainer(pkg, name, groupLong, keyFile), groupStorageForName);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Opened lazily, and the file name does not include the client name, so all instances share
     * this cache.
     */
    public SharedPreferences appsInfo() {
        if (mAppInfoCache == null){
            mAppInfoCache = mContext.getSharedPreferences(PREF_FILE_APPS_INFO_PREFIX, Context.MODE_PRIVATE);
        }
        return mAppInfoCache;
    }



    /**
     * These policy lookups are passed straight to the parent PrefUtils rather than read from this
     * client's files.
     */
    public String getAppPolicyType(String pkg, String defPolicyType) {
        return parentPrefUtils.getAppPolicyType(pkg, defPolicyType);
    }

    public boolean hasAppPolicy(String pkg) {
        return parentPrefUtils.hasAppPolicy(pkg);
    }

    public AppPolicy getAppPolicy(String pkg) {
        return parentPrefUtils.getAppPolicy(pkg);
    }

    public String[] getAppPolicyNames(boolean addNonePolicy) {
        return parentPrefUtils.getAppPolicyNames(addNonePolicy);
    }



    public SharedPreferences.Editor put(int key, Object value) {
        return put(mContext.getString(key), value);
    }

    /**
     * Writes only into the shared settings editor; nothing is saved until that editor is applied
     * or committed.
     */
    public SharedPreferences.Editor put(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("No resource matched key resource id");
        Log.d("", "putting (key="+key+")");
        SharedPreferences.Editor editor = getSettingsEditor();
        put(editor, key, value);
        return editor;
    }

    public static void put(SharedPreferences.Editor editor, String key, Object value) {
        // String is a CharSequence, so strings are handled by this first branch; values of other
        // types throw IllegalArgumentException.
        if (value instanceof CharSequence) {
            editor.putString(key, ((CharSequence)value).toString());
        } else if (value instanceof String) {
            editor.putString(key, (String)value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer)value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float)value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long)value);
        } else if (value instanceof Set) {
            // The set is stored as a string set without checking its element types.
            editor.putStringSet(key, (Set<String>) value);
        } else {
            throw new IllegalArgumentException("Unknown data type");
        }
    }

    public SharedPreferences.Editor removeKey(int key) {
        return removeKey(mContext.getString(key));
    }

    public SharedPreferences.Editor removeKey(String key) {
        if (key == null) throw new IllegalArgumentException("No resource matched key resource id");
        Log.d("", "deleting (key="+key+")");
        SharedPreferences.Editor editor = getSettingsEditor();
        editor.remove(key);
        return editor;
    }

    public SharedPreferences.Editor putString(int prefKeyId, int prefDefValueId) {
        SharedPreferences.Editor editor = getSettingsEditor();
        editor.putString(mContext.getString(prefKeyId), mContext.getString(prefDefValueId));
        return editor;
    }

    public String getString(int key) {
        return mPrefs.getString(mContext.getString(key), null);
    }

    /**
     * Returns the resource default when the key is missing or when reading it throws, for example
     * because a non-string value is stored under it.
     */
    public String getString(int key, int defaultVal) {
        try{
            String keyName = mContext.getString(key);
            return mPrefs.contains(keyName)
                ? mPrefs.getString(keyName, null)
                : mContext.getString(defaultVal);
        } catch (Exception e){
            e.printStackTrace();
        }
        return mContext.getString(defaultVal);
    }

    public String getString(int key, String defaultVal) {
        return mPrefs.getString(mContext.getString(key), defaultVal);
    }

    public String getString(String key, String defaultVal) {
        return mPrefs.getString(key, defaultVal);
    }

    /**
     * Returns null when the value is missing or not a valid integer, since parseInt throws on null
     * and on bad text and the catch covers both.
     */
    public Integer parseInt(int key) {
        try {
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * The fallback is the resource string parsed as an integer, so a non-numeric resource throws
     * NumberFormatException.
     */
    public Integer parseInt(int key, int defaultVal) {
        Integer keyV = parseInt(key);
        return keyV != null
            ? keyV
            : Integer.parseInt(mContext.getString(defaultVal));
    }

    public Long parseLong(int key) {
        try {
            return Long.parseLong(getString(key));
        } catch (Exception e) {
            return null;
        }
    }

    public Long parseLong(int key, int defaultVal) {
        Long keyV = parseLong(key);
        return keyV != null
            ? keyV
            : Long.parseLong(mContext.getString(defaultVal));
    }

    public boolean getBoolean(int key, int defVal) {
        Boolean value = getBooleanOrNull(key);
        if (value != null) return value;
        return mContext.getResources().getBoolean(defVal);
    }

    public boolean getBoolean(int key, boolean defVal) {
        Boolean value = getBooleanOrNull(key);
        if (value != null) return value;
        return defVal;
    }

    /**
     * Returns null for a missing key so callers can tell "not set" apart from a stored false.
     */
    private Boolean getBooleanOrNull(int key) {
        String name = mContext.getString(key);
        return mPrefs.contains(name)
            ? mPrefs.getBoolean(name, false)
            : null;
    }

    public Float getFloatOrNull(int key) {
        String name = mContext.getString(key);
        return mPrefs.contains(name)
            ? mPrefs.getFloat(name, 0)
            : null;
    }

    public Long getLongOrNull(int key) {
        String name = mContext.getString(key);
        return mPrefs.contains(name)
            ? mPrefs.getLong(name, 0)
            : null;
    }

    public Integer getIntOrNull(int key) {
        String name = mContext.getString(key);
        return mPrefs.contains(name)
            ? mPrefs.getInt(name, 0)
            : null;
    }

    public Integer getInt(int key, int def) {
        String name = mContext.getString(key);
        return mPrefs.getInt(name, def);
    }


    /**
     * Flushes the settings and app-info editors and the parent's changes, then drops both cached
     * editors so the next edit starts a new one.
     */
    public void apply() {
        apply(getSettingsEditor());
        apply(getAppInfoCacheEditor());
        parentPrefUtils.apply();
        mSettingsEditor = null;
        mAppInfoCacheEditor = null;
    }

    private static class UsageEventContainer {
        int mEventType;
        String mPackageName;
        long mTimestamp;

        UsageEventContainer(int eventType, String packageName, long timestamp) {
            this.mEventType = eventType;
            this.mPackageName = packageName;
            this.mTimestamp = timestamp;
        }
    }

    /**
     * Collects only the master policy's keys whose value is true; group markers are stored as
     * false and so are never included.
     */
    public final Set<String> getMasterLockedApps(Context context) {
        Set<String> locked = new HashSet<>();
        SharedPreferences masterLockPrefs = getAppsLockForPolicy();
        Set<String> packages = masterLockPrefs.getAll().keySet();
        for (String candidate : packages) {
            boolean isLocked = masterLockPrefs.getBoolean(candidate, false);
            if (!isLocked) continue;
            locked.add(candidate);
        }
        return locked;
    }

    /**
     * Returns a copy of every key in the master policy file, group marker keys included, so
     * callers may change the set freely.
     */
    public final Set<String> getAllRecordedApps() {
        SharedPreferences masterLockPrefs = getAppsLockForPolicy(MASTER_POLICY_NAME);
        Set<String> packages = new HashSet<>(masterLockPrefs.getAll().keySet());
        return packages;
    }

    /**
     * Describes one group read from a marker key. Only key is marked for serialization, since
     * name, id and fileName can all be rebuilt from it. hashCode uses key alone.
     */
    public static class GroupContainer {
        @Expose
        public final String key;
        @Expose(serialize = false)
        public final String name;
        @Expose(serialize = false)
        public final long id;
        @Expose(serialize = false)
        public final String fileName;

        public GroupContainer(String key, String name, long id, String fileName) {
            this.key = key;
            this.name = name;
            this.id = id;
            this.fileName = fileName;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    public String getUserId(){
        return getString(R.string.pref_key_user_id);
    }

    public String getCurrentClientName(){
        return getString(R.string.pref_key_client_name);
    }
    public String getCurrentClientGUID(){
        return getString(R.string.pref_key_client_guid);
    }


    /**
     * SharedPreferences.Editor.apply() first appeared in API level 9 (Gingerbread), so older
     * versions fall back to a synchronous commit.
     */
    public static final void apply(SharedPreferences.Editor editor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

}
