package com.evdevel.apctools.locker.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evdevel.apctools.BuildConfig;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.appselect.ApplicationItemInfo;
import com.evdevel.apctools.locker.appselect.RemoteApplicationItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences of one client. The file name "default" is this device; any other file name is a
 * remote client mirrored here. Settings, policies, app lock assignments and groups, messages,
 * geofence states and EMM lists each live in a SharedPreferences file suffixed with that name.
 * Anonymous classes would take the names of the Gson type tokens PrefUtils$1..$7, so there are
 * none here.
 */
public class PrefUtils {

    public static final String PREF_FILE_CLIENT_DEFAULT = "default";

    private static final String PREF_FILE = "com.evdevel.prefs";
    private static final String PREF_FILE_FROM_REMOTE = "com.evdevel.prefs.fromremote";
    private static final String PREF_FILE_POLICIES_PREFIX = "com.evdevel.policies";
    private static final String PREF_FILE_APPS_PREFIX = "com.evdevel.applock";
    private static final String PREF_FILE_GROUPS_PREFIX = "com.evdevel.appgroup";
    private static final String PREF_FILE_APPS_INFO_PREFIX = "com.evdevel.appinfo";
    private static final String PREF_FILE_MESSAGES_PREFIX = "com.evdevel.messages";
    private static final String PREF_FILE_GEOFENCE_PREFIX = "com.evdevel.geofence";
    private static final String PREF_FILE_NOTIF_GEOFENCE_PREFIX = "com.evdevel.notifgeofence";
    private static final String PREF_FILE_EMM_APPROVED_PREFIX = "com.evdevel.emm.approved";
    private static final String PREF_FILE_EMM_SELF_INSTALL_PREFIX = "com.evdevel.emm.selfinstall";
    private static final String PREF_FILE_EMM_COMMANDS_PREFIX = "com.evdevel.emm.commands";

    private static final String MASTER_POLICY_NAME = "";

    /**
     * Policies every client has. Until one is saved, getAppPolicy gives a new policy of the given
     * type for it. getAppPolicyNames(true) shows them under the names of SYSTEM_POLICY_CAPTIONS.
     */
    private static final String[][] SYSTEM_POLICIES = {{MASTER_POLICY_NAME, AppPolicy.TYPE_VALUE_UNCONDITIONAL_LOCK},
            {"_qlock", AppPolicy.TYPE_VALUE_UNCONDITIONAL_LOCK}, {"_qbonus", AppPolicy.TYPE_VALUE_BONUS},
            {"_browser", AppPolicy.TYPE_VALUE_WEB}};
    private static final int[] SYSTEM_POLICY_CAPTIONS = {R.string.policy_name_master_lock, R.string.command_quick_lock,
            R.string.command_quick_bonus, R.string.policy_smart_browser};

    // Sections of exportAll/importAll
    private static final String SECTION_SETTINGS = "stn";
    private static final String SECTION_APPS = "appd";
    private static final String SECTION_POLICIES = "app_plc";
    private static final String SECTION_WEB = "web";
    private static final String SECTION_MESSAGES = "msg_rcrd";
    private static final String KEY_VERSION = "ver";
    private static final String[] SECTIONS = {SECTION_SETTINGS, SECTION_APPS, SECTION_POLICIES, SECTION_WEB, SECTION_MESSAGES};
    /**
     * What a parent and its client keep the same. Messages travel on their own.
     */
    private static final String[] SYNC_SECTIONS = {SECTION_SETTINGS, SECTION_APPS, SECTION_POLICIES, SECTION_WEB};
    /**
     * Keys of this prefix hold the device's own state and are never exported.
     */
    private static final String LOCAL_KEY_PREFIX = "pref_local_key";

    private final Context mContext;
    private final String prefFileName;
    private final SharedPreferences mPrefs;
    private SharedPreferences.Editor mSettingsEditor;
    private DomainCollectorPrefUtils mDomainCollector;

    public PrefUtils(Context context, String fileName) {
        mContext = context;
        prefFileName = fileName;
        mPrefs = context.getSharedPreferences(getSettingsFileName(), Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    public String getPrefFileName() {
        return prefFileName;
    }

    /**
     * Any client file name other than "default" counts as remote.
     */
    public boolean isRemoteClient() {
        return !PREF_FILE_CLIENT_DEFAULT.equals(prefFileName);
    }

    /**
     * The app version code of the client: this build's for the local device, the one the remote
     * client last reported (importAll) for a remote one, 0 while unknown.
     */
    public int getVersion() {
        return isRemoteClient() ? getInt(R.string.pref_local_key_remote_version, 0) : BuildConfig.VERSION_CODE;
    }

    /**
     * An Android for Work device is one that its EMM's managed configuration named.
     */
    public boolean isAfw() {
        String deviceName = settings().getString(mContext.getString(R.string.pref_key_emm_device_name), null);
        return deviceName != null && deviceName.length() > 0;
    }

    public static String getDeviceName() {
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    private SharedPreferences file(String prefix) {
        return mContext.getSharedPreferences(prefix + "." + prefFileName, Context.MODE_PRIVATE);
    }

    public String getSettingsFileName() {
        return PREF_FILE + "." + prefFileName;
    }

    public SharedPreferences prefs() {
        return mPrefs;
    }

    public SharedPreferences.Editor getSettingsEditor() {
        if (mSettingsEditor == null) {
            mSettingsEditor = mPrefs.edit();
        }
        return mSettingsEditor;
    }

    /**
     * The settings of a remote client as it reported them, edited here to be sent back to it.
     */
    public String getSettingsFromRenoteFileName() {
        return PREF_FILE_FROM_REMOTE + "." + prefFileName;
    }

    public SharedPreferences getPrefsFromRemote() {
        return mContext.getSharedPreferences(getSettingsFromRenoteFileName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getPrefEditorFromRemote() {
        return getPrefsFromRemote().edit();
    }

    /**
     * The settings the client itself runs with.
     */
    private SharedPreferences settings() {
        return isRemoteClient() ? getPrefsFromRemote() : mPrefs;
    }

    /**
     * Flushes the pending settings edits of put and removeKey.
     */
    public void apply() {
        if (mSettingsEditor != null) {
            DomainCollectorPrefUtils.apply(mSettingsEditor);
            mSettingsEditor = null;
        }
    }

    public SharedPreferences.Editor put(int key, Object value) {
        return put(mContext.getString(key), value);
    }

    public SharedPreferences.Editor put(String key, Object value) {
        SharedPreferences.Editor editor = getSettingsEditor();
        DomainCollectorPrefUtils.put(editor, key, value);
        return editor;
    }

    public SharedPreferences.Editor removeKey(int key) {
        return getSettingsEditor().remove(mContext.getString(key));
    }

    public String getString(int key) {
        return getString(key, null);
    }

    public String getString(int key, String defaultVal) {
        return mPrefs.getString(mContext.getString(key), defaultVal);
    }

    public String getString(String key, String defaultVal) {
        return mPrefs.getString(key, defaultVal);
    }

    public int getInt(int key, int def) {
        return mPrefs.getInt(mContext.getString(key), def);
    }

    public long getLong(int key, long def) {
        return mPrefs.getLong(mContext.getString(key), def);
    }

    public Long getLongOrNull(int key) {
        String name = mContext.getString(key);
        return mPrefs.contains(name) ? mPrefs.getLong(name, 0) : null;
    }

    public boolean getBoolean(int key, boolean def) {
        return mPrefs.getBoolean(mContext.getString(key), def);
    }

    /**
     * The account is the one this device is signed in with, also for a remote client.
     */
    public String getUserId() {
        SharedPreferences local = isRemoteClient()
                ? mContext.getSharedPreferences(PREF_FILE + "." + PREF_FILE_CLIENT_DEFAULT, Context.MODE_PRIVATE) : mPrefs;
        return local.getString(mContext.getString(R.string.pref_key_user_id), null);
    }

    /**
     * A remote client is mirrored under its own name.
     */
    public String getCurrentClientName() {
        return isRemoteClient() ? prefFileName : getString(R.string.pref_key_client_name);
    }

    public void setCurrentClientName(String name) {
        put(R.string.pref_key_client_name, name);
    }

    public String getCurrentClientGUID() {
        return getString(R.string.pref_key_client_guid);
    }

    public void setCurrentClientGUID(String guid) {
        put(R.string.pref_key_client_guid, guid);
    }

    /**
     * The push token of the client: this device's own, or the one the remote client published.
     */
    public String getGcmToken() {
        return getString(R.string.pref_local_key_gcm_token, "");
    }

    public DomainCollectorPrefUtils getmDomainCollector() {
        if (mDomainCollector == null) {
            mDomainCollector = new DomainCollectorPrefUtils(mContext, prefFileName, this);
        }
        return mDomainCollector;
    }

    public StatsCollector getBrowserStatsCollector() {
        return getmDomainCollector().getBrowserStatsCollector();
    }

    // Policies: one JSON text per policy name

    private SharedPreferences policies() {
        return file(PREF_FILE_POLICIES_PREFIX);
    }

    /**
     * Returns null when no policy of that name is stored, except for the system policies, which
     * always exist (see SYSTEM_POLICIES).
     */
    public AppPolicy getAppPolicy(String name) {
        if (name == null) {
            return null;
        }
        String json = policies().getString(name, null);
        if (json != null) {
            try {
                return new AppPolicy(new JSONObject(json));
            } catch (JSONException e) {
                Utils.recordException(e);
                return null;
            }
        }
        for (String[] systemPolicy : SYSTEM_POLICIES) {
            if (systemPolicy[0].equals(name)) {
                return new AppPolicy(systemPolicy[1]);
            }
        }
        return null;
    }

    public boolean hasAppPolicy(String name) {
        return getAppPolicy(name) != null;
    }

    public String getAppPolicyType(String name, String defType) {
        AppPolicy policy = getAppPolicy(name);
        return policy == null ? defType : policy.get(AppPolicy.KEY_TYPE, defType);
    }

    public void saveAppPolicy(String name, String policyJson) {
        saveAppPolicy(name, policyJson, true);
    }

    /**
     * Without overwrite a policy already stored under the name stays as it is.
     */
    public void saveAppPolicy(String name, String policyJson, boolean overwrite) {
        SharedPreferences policies = policies();
        if (overwrite || !policies.contains(name)) {
            DomainCollectorPrefUtils.apply(policies.edit().putString(name, policyJson));
        }
    }

    /**
     * The policy's app assignments go with it.
     */
    public void removeAppPolicy(String name) {
        DomainCollectorPrefUtils.apply(policies().edit().remove(name));
        DomainCollectorPrefUtils.apply(getAppsLockForPolicy(name).edit().clear());
    }

    /**
     * The system policies first, then the stored ones by name. With displayNames the same list,
     * index for index, as the user sees it: the system policies under their captions, the others
     * under their own names.
     */
    public String[] getAppPolicyNames(boolean displayNames) {
        ArrayList<String> names = new ArrayList<>();
        for (String[] systemPolicy : SYSTEM_POLICIES) {
            names.add(systemPolicy[0]);
        }
        for (String name : new TreeMap<>(policies().getAll()).keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        if (displayNames) {
            for (int i = 0; i < SYSTEM_POLICY_CAPTIONS.length; i++) {
                names.set(i, mContext.getString(SYSTEM_POLICY_CAPTIONS[i]));
            }
        }
        return names.toArray(new String[0]);
    }

    // App lock assignments: one file per policy, package -> locked; the master file also holds
    // the group keys ".g<id>(<name>)"

    public SharedPreferences getAppsLockForPolicy() {
        return getAppsLockForPolicy(MASTER_POLICY_NAME);
    }

    public SharedPreferences getAppsLockForPolicy(String policyName) {
        String fileName = PREF_FILE_APPS_PREFIX + "." + prefFileName;
        return mContext.getSharedPreferences(policyName.length() > 0 ? fileName + "." + policyName : fileName, Context.MODE_PRIVATE);
    }

    /**
     * The package stays recorded in the master file, unlocked.
     */
    public void removeAllPolicyForPackage(String packageName) {
        for (String policyName : getAppPolicyNames(false)) {
            SharedPreferences.Editor editor = getAppsLockForPolicy(policyName).edit();
            if (MASTER_POLICY_NAME.equals(policyName)) {
                editor.putBoolean(packageName, false);
            } else {
                editor.remove(packageName);
            }
            DomainCollectorPrefUtils.apply(editor);
        }
    }

    /**
     * Includes group keys. A copy, so callers may change it.
     */
    public Set<String> getAllRecordedApps() {
        return new HashSet<>(getAppsLockForPolicy().getAll().keySet());
    }

    public SharedPreferences getGroupContent(String groupFileName) {
        return mContext.getSharedPreferences(PREF_FILE_GROUPS_PREFIX + "." + prefFileName + "." + groupFileName, Context.MODE_PRIVATE);
    }

    public Map<GroupContainer, SharedPreferences> getAllGroups() {
        Map<GroupContainer, SharedPreferences> result = new HashMap<>();
        for (String key : getAppsLockForPolicy().getAll().keySet()) {
            String name = DomainCollectorPrefUtils.extractGroupNameFromKey(key);
            if (name == null) {
                continue;
            }
            String fileName = DomainCollectorPrefUtils.extractGroupFileNameFromKey(key);
            try {
                result.put(new GroupContainer(key, name, DomainCollectorPrefUtils.extractGroupIdFileFromKey(key), fileName),
                        getGroupContent(fileName));
            } catch (NumberFormatException e) {
                // not a group key
            }
        }
        return result;
    }

    /**
     * An app belongs to one group at most, so it leaves the others.
     */
    public void addAppToGroup(String groupFileName, String packageName) {
        for (GroupContainer group : getAllGroups().keySet()) {
            if (!group.fileName.equals(groupFileName)) {
                DomainCollectorPrefUtils.apply(getGroupContent(group.fileName).edit().remove(packageName));
            }
        }
        DomainCollectorPrefUtils.apply(getGroupContent(groupFileName).edit().putBoolean(packageName, true));
    }

    /**
     * A new group, keyed ".g<now>(<name>)" in the master file; a group of that name stays as it is.
     */
    public void addGroup(String groupName) {
        for (GroupContainer group : getAllGroups().keySet()) {
            if (group.name.equals(groupName)) {
                return;
            }
        }
        DomainCollectorPrefUtils.apply(getAppsLockForPolicy().edit()
                .putBoolean(".g" + System.currentTimeMillis() + "(" + groupName + ")", false));
    }

    /**
     * Empties the group and removes its key from the master file.
     */
    public void deleteGroup(String groupName) {
        for (GroupContainer group : getAllGroups().keySet()) {
            if (group.name.equals(groupName)) {
                getGroupContent(group.fileName).edit().clear().commit();
                getAppsLockForPolicy().edit().remove(group.key).commit();
            }
        }
    }

    /**
     * The group id is the number in its key, e.g. 42 in ".g42(school)".
     */
    public static class GroupContainer extends DomainCollectorPrefUtils.GroupContainer {
        public GroupContainer(String key, String name, long id, String fileName) {
            super(key, name, id, fileName);
        }
    }

    // App information: from the package manager on this device, as reported for a remote client

    private SharedPreferences appsInfo() {
        return file(PREF_FILE_APPS_INFO_PREFIX);
    }

    public AppInfo getAppInfo(String packageName) {
        try {
            if (isRemoteClient()) {
                String json = appsInfo().getString(packageName, null);
                return json == null ? null : new AppInfo(new JSONObject(json));
            }
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            AppInfo appInfo = new AppInfo();
            appInfo.setLabel(packageInfo.applicationInfo.loadLabel(pm).toString());
            appInfo.setVersion(packageInfo.versionName);
            return appInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An app of this client as it was reported, for the app lists.
     */
    public ApplicationItemInfo getRemoteApplicationItemInfo(String packageName) throws JSONException {
        return new RemoteApplicationItemInfo(packageName, getAppInfo(packageName));
    }

    // Usage statistics of this device, in milliseconds per package; none for a remote client

    public Map<String, Long> getTodayUsage(UsageStatsResultCacheContainer cache) {
        Resources resources = mContext.getResources();
        long[] today = Utils.timePeriodToArray(resources.getString(R.string.str_today), resources);
        return getUsage(today[0], today[1], cache);
    }

    /**
     * Foreground time as the system sums it up per interval.
     */
    public Map<String, Long> getUsage(long from, long to, UsageStatsResultCacheContainer cache) {
        return getUsage(from, to, cache, false);
    }

    /**
     * Foreground time counted exactly between from and to, from the activity events.
     */
    public Map<String, Long> getUsageStatisticsFromEvents(long from, long to, UsageStatsResultCacheContainer cache) {
        return getUsage(from, to, cache, true);
    }

    private Map<String, Long> getUsage(long from, long to, UsageStatsResultCacheContainer cache, boolean fromEvents) {
        to = Math.min(to, System.currentTimeMillis());
        if (cache.isValidForTimeRange(from, to)) {
            return new HashMap<>(cache.map);
        }
        HashMap<String, Long> usage = new HashMap<>();
        if (!isRemoteClient()) {
            UsageStatsManager manager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
            if (fromEvents) {
                addUsageFromEvents(manager.queryEvents(from, to), from, to, usage);
            } else {
                for (UsageStats stats : manager.queryAndAggregateUsageStats(from, to).values()) {
                    if (stats.getTotalTimeInForeground() > 0) {
                        usage.put(stats.getPackageName(), stats.getTotalTimeInForeground());
                    }
                }
            }
        }
        cache.reset();
        cache.map.putAll(usage);
        cache.startTime = from;
        cache.endTime = to;
        return usage;
    }

    /**
     * An app already in front at from counts from from; one still in front at to, until to.
     */
    private static void addUsageFromEvents(UsageEvents events, long from, long to, Map<String, Long> usage) {
        HashMap<String, Long> resumedAt = new HashMap<>();
        HashSet<String> seen = new HashSet<>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String packageName = event.getPackageName();
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (!resumedAt.containsKey(packageName)) {
                    resumedAt.put(packageName, event.getTimeStamp());
                }
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                Long start = resumedAt.remove(packageName);
                if (start == null && !seen.contains(packageName)) {
                    start = from;
                }
                if (start != null) {
                    addTime(usage, packageName, event.getTimeStamp() - start);
                }
            } else {
                continue;
            }
            seen.add(packageName);
        }
        for (Map.Entry<String, Long> running : resumedAt.entrySet()) {
            addTime(usage, running.getKey(), to - running.getValue());
        }
    }

    private static void addTime(Map<String, Long> usage, String packageName, long millis) {
        Long total = usage.get(packageName);
        usage.put(packageName, (total == null ? 0 : total) + millis);
    }

    public static class UsageStatsResultCacheContainer extends StatsCollector.UsageStatsResultCacheContainer {
    }

    // EMM, geofence and messenger stores

    public SharedPreferences getEmmApprovedAppsPref() {
        return file(PREF_FILE_EMM_APPROVED_PREFIX);
    }

    public SharedPreferences getEmmSelfInstallApprovedAppsPref() {
        return file(PREF_FILE_EMM_SELF_INSTALL_PREFIX);
    }

    public SharedPreferences getEmmCommandsPref() {
        return file(PREF_FILE_EMM_COMMANDS_PREFIX);
    }

    /**
     * Geofence request id -> true while inside.
     */
    public SharedPreferences getGeofencePref() {
        return file(PREF_FILE_GEOFENCE_PREFIX);
    }

    public SharedPreferences.Editor getGeofenceEditor() {
        return getGeofencePref().edit();
    }

    public SharedPreferences getNotifGeofencePref() {
        return file(PREF_FILE_NOTIF_GEOFENCE_PREFIX);
    }

    /**
     * Message id (its time in milliseconds) -> "flags:text".
     */
    public SharedPreferences getMessageStorage() {
        return file(PREF_FILE_MESSAGES_PREFIX);
    }

    public SharedPreferences.Editor getMessageStorageEditor() {
        return getMessageStorage().edit();
    }

    /**
     * Flags: '>' outgoing or '<' incoming, 'f' failed, then the extra flags.
     */
    public void addMessage(String id, String text, boolean outgoing, boolean failed, String extraFlags) {
        String flags = (outgoing ? ">" : "<") + (failed ? "f" : "") + (extraFlags == null ? "" : extraFlags);
        DomainCollectorPrefUtils.apply(getMessageStorageEditor().putString(id, flags + ":" + text));
    }

    /**
     * Master reset of this client: every store is emptied.
     */
    public void clear() {
        for (SharedPreferences group : getAllGroups().values()) {
            group.edit().clear().commit();
        }
        for (String policyName : getAppPolicyNames(false)) {
            getAppsLockForPolicy(policyName).edit().clear().commit();
        }
        SharedPreferences[] stores = {policies(), appsInfo(), getMessageStorage(), getGeofencePref(), getNotifGeofencePref(),
                getEmmApprovedAppsPref(), getEmmSelfInstallApprovedAppsPref(), getEmmCommandsPref(), getPrefsFromRemote(), mPrefs};
        for (SharedPreferences store : stores) {
            store.edit().clear().commit();
        }
        getmDomainCollector().clear();
        mSettingsEditor = null;
    }

    /**
     * Copies of every preference file of the app, for a bug report.
     */
    public ArrayList<Uri> getAllConfigFiles() throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        File[] files = new File(mContext.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files == null) {
            return uris;
        }
        File dir = new File(mContext.getFilesDir(), "backup");
        dir.mkdirs();
        byte[] buffer = new byte[8192];
        for (File file : files) {
            File copy = new File(dir, file.getName());
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(copy)) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            uris.add(FileProvider.getUriForFile(mContext, "com.evdevel.apctools.fileprovider", copy));
        }
        return uris;
    }

    // Backup and synchronisation with a remote client

    /**
     * Exports the sections that maxAgeMap names (all when it is null): settings, app assignments
     * and groups, policies, websites and messages, with the version of this build. A section's
     * value in maxAgeMap is the age in milliseconds of the oldest message kept. sectionHashes, if
     * given, receives a hash of each exported section. includeStats (null: yes) adds the browser
     * statistics to the websites.
     */
    public static JsonObject exportAll(PrefUtils prefs, HashMap<String, Long> maxAgeMap, HashMap<String, Long> sectionHashes,
                                       Boolean includeStats) throws JSONException {
        Gson gson = Utils.getGson();
        JsonObject result = new JsonObject();
        result.addProperty(KEY_VERSION, BuildConfig.VERSION_CODE);
        for (String section : SECTIONS) {
            if (maxAgeMap != null && !maxAgeMap.containsKey(section)) {
                continue;
            }
            JsonElement data;
            if (SECTION_SETTINGS.equals(section)) {
                TreeMap<String, Object> settings = new TreeMap<>();
                for (Map.Entry<String, ?> entry : prefs.settings().getAll().entrySet()) {
                    if (!entry.getKey().startsWith(LOCAL_KEY_PREFIX)) {
                        settings.put(entry.getKey(), entry.getValue());
                    }
                }
                data = gson.toJsonTree(settings);
            } else if (SECTION_APPS.equals(section)) {
                data = prefs.exportApps(gson);
            } else if (SECTION_POLICIES.equals(section)) {
                JsonObject policies = new JsonObject();
                for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.policies().getAll()).entrySet()) {
                    policies.add(entry.getKey(), JsonParser.parseString(entry.getValue().toString()));
                }
                data = policies;
            } else if (SECTION_WEB.equals(section)) {
                data = prefs.getmDomainCollector().export(includeStats == null || includeStats);
            } else {
                Long maxAge = maxAgeMap == null ? null : maxAgeMap.get(section);
                long oldest = maxAge == null ? Long.MIN_VALUE : System.currentTimeMillis() - maxAge;
                TreeMap<String, Object> messages = new TreeMap<>();
                for (Map.Entry<String, ?> entry : prefs.getMessageStorage().getAll().entrySet()) {
                    try {
                        if (Long.parseLong(entry.getKey()) < oldest) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        // not a timestamp: kept
                    }
                    messages.put(entry.getKey(), entry.getValue());
                }
                data = gson.toJsonTree(messages);
            }
            result.add(section, data);
            if (sectionHashes != null) {
                sectionHashes.put(section, (long) gson.toJson(data).hashCode());
            }
        }
        return result;
    }

    /**
     * {"plc": {policy: {package: 1 locked, 0 not}}, "groups": {group file: [packages]},
     * "inf": {package: app information}}
     */
    private JsonObject exportApps(Gson gson) {
        JsonObject apps = new JsonObject();
        JsonObject policies = new JsonObject();
        for (String policyName : getAppPolicyNames(false)) {
            TreeMap<String, Long> states = new TreeMap<>();
            for (Map.Entry<String, ?> entry : getAppsLockForPolicy(policyName).getAll().entrySet()) {
                states.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()) ? 1L : 0L);
            }
            if (states.size() > 0) {
                policies.add(policyName, gson.toJsonTree(states));
            }
        }
        apps.add("plc", policies);
        TreeMap<String, Object> groups = new TreeMap<>();
        for (Map.Entry<GroupContainer, SharedPreferences> group : getAllGroups().entrySet()) {
            groups.put(group.getKey().fileName, new ArrayList<>(new TreeMap<>(group.getValue().getAll()).keySet()));
        }
        apps.add("groups", gson.toJsonTree(groups));
        JsonObject infos = new JsonObject();
        for (String packageName : new TreeMap<>(getAppsLockForPolicy().getAll()).keySet()) {
            AppInfo info = packageName.startsWith(".") ? null : getAppInfo(packageName);
            if (info != null) {
                infos.add(packageName, JsonParser.parseString(info.getContent().toString()));
            }
        }
        apps.add("inf", infos);
        return apps;
    }

    /**
     * Replaces each section that data holds. Unless the data counts as a local change (a restored
     * backup), data imported into a remote client's mirror is what that client runs with, so the
     * mirror is then marked as the same as the client (see hasLocalChangesForRemote).
     */
    public static void importAll(PrefUtils prefs, JsonObject data, boolean asLocalChange) throws JSONException {
        Gson gson = Utils.getGson();
        if (data.has(KEY_VERSION) && prefs.isRemoteClient()) {
            prefs.put(R.string.pref_local_key_remote_version, data.get(KEY_VERSION).getAsInt());
        }
        if (data.has(SECTION_SETTINGS)) {
            Map<String, Object> settings = gson.fromJson(data.get(SECTION_SETTINGS), new PrefUtils$3().getType());
            SharedPreferences.Editor editor = prefs.settings().edit();
            Map<String, ?> current = prefs.settings().getAll();
            Map<String, ?> device = prefs.getContext().getSharedPreferences(PREF_FILE + "." + PREF_FILE_CLIENT_DEFAULT,
                    Context.MODE_PRIVATE).getAll();
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                Object known = current.containsKey(entry.getKey()) ? current.get(entry.getKey()) : device.get(entry.getKey());
                DomainCollectorPrefUtils.put(editor, entry.getKey(), asTypeOf(known, settingValue(entry.getValue())));
            }
            editor.commit();
        }
        if (data.has(SECTION_POLICIES)) {
            Map<String, AppPolicy> policies = gson.fromJson(data.get(SECTION_POLICIES), new PrefUtils$5().getType());
            SharedPreferences.Editor editor = prefs.policies().edit().clear();
            for (Map.Entry<String, AppPolicy> policy : policies.entrySet()) {
                editor.putString(policy.getKey(), policy.getValue().toString());
            }
            editor.commit();
        }
        if (data.has(SECTION_APPS)) {
            prefs.importApps(gson, data.getAsJsonObject(SECTION_APPS));
        }
        if (data.has(SECTION_WEB)) {
            prefs.getmDomainCollector().importData(gson, data.getAsJsonObject(SECTION_WEB));
        }
        if (data.has(SECTION_MESSAGES)) {
            Map<String, String> messages = gson.fromJson(data.get(SECTION_MESSAGES), new PrefUtils$6().getType());
            SharedPreferences.Editor editor = prefs.getMessageStorageEditor();
            for (Map.Entry<String, String> message : messages.entrySet()) {
                editor.putString(message.getKey(), message.getValue());
            }
            editor.commit();
        }
        if (!asLocalChange && prefs.isRemoteClient()) {
            prefs.put(R.string.pref_local_key_sync_hash, gson.toJson(prefs.getSyncHashes()));
        }
        prefs.apply();
    }

    /**
     * Gson reads every number as a Double: whole ones are stored as int (long beyond its range),
     * others as float; lists as string sets.
     */
    private static Object settingValue(Object value) {
        if (value instanceof Double) {
            double number = (Double) value;
            if (number != Math.rint(number)) {
                return (float) number;
            }
            return number == (int) number ? (Object) (int) number : (Object) (long) number;
        }
        if (value instanceof Collection) {
            HashSet<String> set = new HashSet<>();
            for (Object item : (Collection<?>) value) {
                set.add(String.valueOf(item));
            }
            return set;
        }
        return value;
    }

    /**
     * A number keeps the type that the setting already has here, long or float.
     */
    private static Object asTypeOf(Object known, Object value) {
        if (value instanceof Number) {
            if (known instanceof Long) {
                return ((Number) value).longValue();
            }
            if (known instanceof Float) {
                return ((Number) value).floatValue();
            }
        }
        return value;
    }

    private void importApps(Gson gson, JsonObject apps) {
        for (SharedPreferences group : getAllGroups().values()) {
            group.edit().clear().commit();
        }
        JsonObject policies = apps.getAsJsonObject("plc");
        HashSet<String> policyNames = new HashSet<>(policies.keySet());
        policyNames.addAll(Arrays.asList(getAppPolicyNames(false)));
        for (String policyName : policyNames) {
            SharedPreferences.Editor editor = getAppsLockForPolicy(policyName).edit().clear();
            if (policies.has(policyName)) {
                Map<String, Long> states = gson.fromJson(policies.get(policyName), new PrefUtils$1().getType());
                for (Map.Entry<String, Long> state : states.entrySet()) {
                    editor.putBoolean(state.getKey(), state.getValue() == 1);
                }
            }
            editor.commit();
        }
        JsonObject groups = apps.getAsJsonObject("groups");
        for (String groupFileName : groups.keySet()) {
            List<String> members = gson.fromJson(groups.get(groupFileName), new PrefUtils$7().getType());
            SharedPreferences.Editor editor = getGroupContent(groupFileName).edit();
            for (String packageName : members) {
                editor.putBoolean(packageName, true);
            }
            editor.commit();
        }
        if (isRemoteClient() && apps.has("inf")) {
            Map<String, Object> infos = gson.fromJson(apps.get("inf"), new PrefUtils$4().getType());
            SharedPreferences.Editor editor = appsInfo().edit().clear();
            for (Map.Entry<String, Object> info : infos.entrySet()) {
                editor.putString(info.getKey(), new JSONObject((Map<?, ?>) info.getValue()).toString());
            }
            editor.commit();
        }
    }

    /**
     * The sections that a parent and its client keep the same, as exportAll's maxAgeMap.
     */
    public static HashMap<String, Long> getSyncSections() {
        HashMap<String, Long> sections = new HashMap<>();
        for (String section : SYNC_SECTIONS) {
            sections.put(section, Long.MAX_VALUE);
        }
        return sections;
    }

    private HashMap<String, Long> getSyncHashes() throws JSONException {
        HashMap<String, Long> hashes = new HashMap<>();
        exportAll(this, getSyncSections(), hashes, false);
        return hashes;
    }

    /**
     * Whether data of the remote client has been imported here.
     */
    public boolean hasRemoteDataCache() {
        return getString(R.string.pref_local_key_sync_hash) != null;
    }

    /**
     * Whether this mirror was changed here since it was last the same as the remote client.
     */
    public boolean hasLocalChangesForRemote() {
        String synced = getString(R.string.pref_local_key_sync_hash);
        if (synced == null) {
            return false;
        }
        try {
            Map<String, Long> syncedHashes = Utils.getGson().fromJson(synced, new PrefUtils$2().getType());
            return !getSyncHashes().equals(syncedHashes);
        } catch (Exception e) {
            Utils.recordException(e);
            return false;
        }
    }
}
