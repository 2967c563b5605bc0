/*
 * Holds the shared values the app reads as static fields: feature version thresholds, size limits,
 * intent and broadcast keys, Firebase path keys, EMM preference keys, package ids, mode codes and
 * a list of remote command string resources. There are no methods; callers read the fields
 * directly. A group of timing fields picks between a debug and a release value once, during class
 * initialization, by calling Utils.isDebugBuild(). Those timing fields are not final, so code can
 * reassign them at runtime.
 */
package com.evdevel.apctools;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fields of ConstantsBase and com.evdevel.common.Constants are reachable through this class too.
 */
public class Constants extends ConstantsBase {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String ORG_ID = "YOUR_ORG_ID";


    /**
     * Per-feature integer thresholds. They are not declared in ascending order: the policy-updates
     * value of 113 is below the location-condition value of 171.
     */
    public static final int MIN_REMOTE_VER_FOR_LOCATION_CONDITION = 171;
    public static final int MIN_REMOTE_VER_FOR_NOTIF_POLICY = 196;
    public static final int MIN_REMOTE_VER_FOR_POLICY_UPDATES = 113;
    public static final int MIN_REMOTE_VER_FOR_BROWSER_TRACKING = 264;
    public static final int MIN_REMOTE_VER_FOR_DATA_V2 = 325;
    public static final int MIN_REMOTE_VER_FOR_MESSAGES_TRACKING = 354;
    public static final int MIN_REMOTE_VER_FOR_LOCATION_TRACKING = 373;
    public static final int MIN_REMOTE_VER_FOR_CONDITION_GROUPS = 383;
    public static final int MIN_REMOTE_VER_FOR_FULL_SETTINGS = 439;

    /**
     * Count and length limits. MAX_GROUPS is 11 while MAX_CONDITIONS is 10, so the two limits are
     * independent.
     */
    public static final int MAX_POLICIES = 20;
    public static final int MAX_CONDITIONS = 10;
    public static final int MAX_PIM_NAME_LENGTH = 30;
    public static final int MAX_GROUPS = 11;
    public static final int MX_CLIENTS = 10;
    public static final int MAX_EMM_POLICY_ACTIVATIONS = 5;

    public static final String EXTRA_GEOFENCE_TYPE = "EXTRA_GEOFENCE_TYPE";
    public static final String EXTRA_LOCATION_OBJ_TYPE = "EXTRA_LOCATION_OBJ_TYPE";
    public static final String ACTION_ACCESS_SRV_CONFIRM_ROOT_WIN_PACKAGE = "ACTION_ACCESS_SRV_CONFIRM_ROOT_WIN_PACKAGE";
    public static final String ACTION_HOME_CALLED_EVENT = "ACTION_HOME_CALLED_EVENT";

    /**
     * Wizard type codes stored under WIZARD_TYPE_KEY. The -1 code marks the absence of a wizard,
     * so it sits outside the 0 and 1 codes.
     */
    public final static int WIZARD_TYPE_NONE = -1;
    public final static int WIZARD_TYPE_FULL = 0;
    public final static int WIZARD_TYPE_AFW = 1;
    /**
     * An iCalendar (RFC 5545) recurrence rule: weekly frequency, weeks starting on Monday, and all
     * seven days listed in BYDAY.
     */
    public static final String REOCCURANCE_DEFAULT_VAL = "FREQ=WEEKLY;WKST=MO;BYDAY=SU,MO,TU,WE,TH,FR,SA";
    public final static String WIZARD_TYPE_KEY = "WIZARD_TYPE_KEY";

    public static final String CHROME_MANAGED_SAFE_SEARCH_KEY = "ForceGoogleSafeSearch";
    public static final String CHROME_MANAGED_YOUTUBE_KEY = "ForceYouTubeRestrict";

    /**
     * Debug gives 60,000 ms (1 minute); release gives 21,600,000 ms (6 hours).
     * Utils.isDebugBuild() runs once, when this class is first initialized, so a later change in
     * build state does not update the value.
     */
    public static long MAX_TIME_BEFORE_REMOTE_PING_TIMEOUT = Utils.isDebugBuild() ? TimeUnit.MINUTES.toMillis(1) : TimeUnit.HOURS.toMillis(6); // millis
    /**
     * Debug gives 120,000 ms against the ping timeout's 60,000 ms. Release gives 21,600,000 ms for
     * both fields, so the two are equal there.
     */
    public static long MAX_TIME_BEFORE_PUBLISH_MODE_IF_NO_GCM = Utils.isDebugBuild() ? TimeUnit.MINUTES.toMillis(2) : TimeUnit.HOURS.toMillis(6); //always at least MAX_TIME_BEFORE_REMOTE_PING_TIMEOUT

    /**
     * Debug gives 120,000 ms (2 minutes); release gives 1,800,000 ms (30 minutes).
     */
    public static long MIN_INTERVAL_FOR_NO_GCM_DB_UPLOAD = Utils.isDebugBuild() ? TimeUnit.MINUTES.toMillis(2) : TimeUnit.MINUTES.toMillis(30);
    /**
     * Both branches give 36 hours (129,600,000 ms), so the build type does not change this value.
     */
    public static long MAX_TIME_BEFORE_REMOTE_NO_ACTIVITY = Utils.isDebugBuild() ? TimeUnit.HOURS.toMillis(36) : TimeUnit.HOURS.toMillis(36);
    /**
     * Debug uses a raw 20,000 ms (20 seconds) rather than a TimeUnit conversion; release gives
     * 1,800,000 ms.
     */
    public static long MIN_SELF_PING_INTERVAL = Utils.isDebugBuild() ? 20 * 1000 : TimeUnit.MINUTES.toMillis(30);
    /**
     * Holds raw counts of 48 and 168 (24 × 7), with no TimeUnit conversion, unlike the millisecond
     * fields above it.
     */
    public static long MAX_TIME_KEEP_MESSAGES = Utils.isDebugBuild() ? 48 : 24 * 7;
    public static final String AFW_CALLBACK_URL ="AFW_CALLBACK_URL";
    /**
     * Upper bounds for messages and recorders, used as plain int limits.
     */
    public static final int MAX_GUARANTEED_MESSAGES = 500;
    public static final int MAX_MSGS_IN_ARCHIVE = 300;
    public static final int MAX_MSG_RECORDERS = 10;
    /**
     * Short key names used in Firebase data. They are kept as constants so that readers and
     * writers share the same spelling.
     */
    public static final String FIREBASE_PUSH_DATA_KEY = "push";
    public static final String FIREBASE_DEVICE_KEY_COMMAND_REQUEST = "cin";
    public static final String FIREBASE_DEVICE_KEY_COMMAND_RESPONSE = "cout";
    public static final String FIREBASE_LICENCE_KEY = "lc";
    public static final String FIREBASE_LICENCE_SKU_KEY = "lsk";
    public static final String FIREBASE_LICENCE_EXP = "exp";
    public static final String FIREBASE_USER_AFW_KEY = "tc";
    public static final String FIREBASE_USER_AFW_NAME_KEY = "en";
    public static final String FIREBASE_USER_AFW_TOKEN_KEY = "tkn";
    public static final String FIREBASE_DEVICE_AFW_NAME_KEY = "af";
    public static final String FIREBASE_DEVICE_AFW_DEVICE_KEY = "d";
    /**
     * Composed at compile time as "af/d", a two-segment path built from the two keys above.
     */
    public static final String FIREBASE_DEVICE_AFW_DEV_NAME_KEY = FIREBASE_DEVICE_AFW_NAME_KEY + "/" + FIREBASE_DEVICE_AFW_DEVICE_KEY;

    /**
     * A two-segment path, "sys" then "minver", rather than a single key.
     */
    public static final String FIREBASE_SYS_VER_KEY = "sys/minver";
    public static final String FIREBASE_DEVICES_KEY = "devices";
    public static final String FIREBASE_USERS_KEY = "users";
    public static final String FIREBASE_ACCAUNT_USERS_KEY = "acu";
    public static final String FIREBASE_CLIENT_E_KEY = "ek";

    /**
     * Prefix joined with an enterprise id to form a name such as "enterprises/" followed by the
     * id.
     */
    public static final String AFW_ENTERPRISE_NAME_PREFIX = "enterprises/";
    /**
     * A multi-character separator between user name parts.
     */
    public static final String USER_NAME_SEPARATOR = "#~#";
    public static final String EMPTY_FCM_TOKEN = "0m0x0s";

    public static final String NEW_APP_PKG_ID_PLACEHOLDER = "";
    public static final String MEIZU_SEARCH = "com.meizu.net.search";

    public static final String CHROME_PACKAGE_NAME = "com.android.chrome";
    public static final String XIAOMI_SECURITY_CORE = "com.miui.securitycore";

    /**
     * Arrays.asList returns a fixed-size list: add and remove throw UnsupportedOperationException,
     * but set still writes through. The final modifier fixes only the reference, not the contents.
     */
    public static final List<String> PHONE_CNDIDATES_PCKG = Arrays.asList(
            "com.android.dialer",
            "com.android.server.telecom",
            "com.android.contacts");

    public static final String GOOGLE_FIT_APP_ID = "com.google.android.apps.fitness";
    public static final String GOOGLE_CLOUD_DPC_ID = "com.google.android.apps.work.clouddpc";
    /**
     * A fixed-size Arrays.asList list, like PHONE_CNDIDATES_PCKG, holding two installer package
     * ids.
     */
    public static final List<String> INSTALLER_APP_IDS = Arrays.asList(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller");

    /**
     * Its "com.android.settings" entry equals SETTINGS_APP_ID, declared further down.
     */
    public static final List<String> IMPORTANT_APPS = Arrays.asList(
            "com.android.vending",
            "com.android.settings");

    /**
     * The activity request code for the Google Fit permission flow. It differs from
     * REQUEST_CODE_ENABLE_ACCESSIBILITY (24472), so the two results can be told apart.
     */
    public static final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1331;

    public static final String EXTRA_AFW_ENTERPRICE_REG = "EXTRA_AFW_ENTERPRICE_REG";

    public static final String LOCATION_CHANGED_EVENT = "LOCATION_CHANGED_EVENT";
    public static final String GEOFENCE_UPDATED_EVENT = "GEOFENCE_UPDATED_EVENT";

    /**
     * Preference key names for the EMM-managed state.
     */
    public static final String EMM_MANAGED_APPS = "emm_mode_managed_apps";
    public static final String EMM_MANAGED_APPS_ALLOWED = "emm_mode_managed_apps_allowed";
    public static final String EMM_MANAGED_PROPERTY_ACC = "emm_mode_account_name";
    public static final String EMM_MANAGED_TOKEN_NAME = "emm_mode_token_name";
    public static final String EMM_MANAGED_DEVICE_NAME = "emm_mode_device_name";
    public static final String EMM_MANAGED_POLICY_NAME = "emm_mode_policy_name";
    public static final String EMM_MANAGED_ENTRPR_ID = "emm_mode_entrpr_id";
    public static final String EMM_MODE_PROJ_KEY = "emm_mode_proj_key";
    public static final String EMM_MANAGED_PROPERTY_PROJ_KEY = "emm_mode_proj_key";
    public static final String EMM_MANAGED_MAIN_SETTINGS_BAK = "bak_main_settings";
    public static final String EMM_MANAGED_AUTO_TIME = "emm_mode_managed_autotime";

    /**
     * String values of the EMM app install modes. The temp_ prefix below is a separate marker.
     */
    public static final String EMM_POLICY_REQUIRED_FOR_SETUP = "REQUIRED_FOR_SETUP";
    public static final String EMM_POLICY_PREINSTALLED = "PREINSTALLED";
    public static final String EMM_POLICY_FORCE_INSTALLED = "FORCE_INSTALLED";
    public static final String EMM_POLICY_AVAILABLE = "AVAILABLE";
    public static final String EMM_POLICY_UNINSTALLED = "BLOCKED";
    public static final String EMM_POLICY_BLOCKED = "BLOCKED";
    public static final String EMM_POLICY_TEMP_PREFIX = "temp_";
    /**
     * Play Store list modes: allow-list or block-list.
     */
    public static final String EMM_PLAYSTORE_MODE_WHITELIST = "WHITELIST";
    public static final String EMM_PLAYSTORE_MODE_BLACKLIST = "BLACKLIST";

    public static final String EMM_MANAGED_FORCE_GPS_ON = "emm_mode_managed_force_gps_on";
    public static final String EMM_MANAGED_FORCE_LAUNCHER = "emm_mode_managed_force_launcher";
    public static final String EMM_MANAGED_FORCE_CAMERA_OFF= "emm_mode_managed_force_camera_off";


    /**
     * Event names and the extra keys carried with chat and client-preference messages.
     */
    public static final String MSG_GCM_EVENT = "MSG_GCM_EVENT";

    public static final String CHAT_INTENT_PREF_NAME_KEY = "pref";
    public static final String MSG_CHAT_MSG = "MSG_CHAT_MSG";
    public static final String MSG_CHAT_MSG_LOG = "MSG_CHAT_MSG_LOG";
    public static final String MSG_CHAT_MSG_CLIENT_NAME_KEY = "client";
    public static final String MSG_CHAT_DELIVERED_MSG_ID = "id";
    public static final String MSG_PREFERENCES_CLIENT_CHANGED= "MSG_PREFERENCES_CLIENT_CHANGED";
    public static final String MSG_PREFERENCES_CLIENT_CHANGED_NAME_KEY = "name";
    public static final String MSG_PREFERENCES_CLIENT_CHANGED_REMOTE_KEY = "remote";

    public static final String ANN_USER = "user@mail.example";
    public static final String ANN_PWRD = "YOUR_ANN_PASSWORD";

    public static final String  EXCEPTION_FOR_CRASHLYTICS = "EXCEPTION_FOR_CRASHLYTICS";
    public static final String  EXTRA_LAUNCH_URL = "EXTRA_LAUNCH_URL";

    public static final String BASE_URI = "https://192.168.1.172:8443/";

    public static final String ZTE_BATTERY_ULTRA_APP_ID = "com.zte.powersavemode";

    /**
     * Device control mode codes, followed by the field names of device records.
     */
    public static final int DEVICE_CONTROL_MODE_SIMPLE = 0;
    public static final int DEVICE_CONTROL_MODE_FULL = 1;
    public static final String DEVICE_KEY_ID = "id";
    public static final String DEVICE_KEY_PUSH_TOKEN = "ptoken";
    public static final String DEVICE_KEY_PUSH_TOKENDATE = "pdat";

    /**
     * Web group type names.
     */
    public static final String WEB_GROUP_BLACKLIST = "blacklist";
    public static final String WEB_GROUP_WHITELIST = "whitelist";

    public static final String SYSUI_APP_ID = "com.android.systemui";
    /**
     * The leading slash lets SYSUI_APP_ID + this value form a flattened "package/class" component
     * string.
     */
    public static final String SYSUI_APP_ID_RECENTS_CLASS = "/com.android.quickstep.RecentsActivity";
    /**
     * Starts with GROUP_PREFIX (".g"), so the all-apps group also matches that prefix. The full
     * name is ".g0(Screen)".
     */
    public static final String ALL_APPS_GROUP_PREFIX = ".g0";
    public static final String ALL_APPS_GROUP_FULL_NAME = ALL_APPS_GROUP_PREFIX + "(Screen)";

    /**
     * Operating mode codes 0, 1 and 2.
     */
    public static final int OPERATING_MODE_MIXED = 0;
    public static final int OPERATING_MODE_CLIENT = 1;
    public static final int OPERATING_MODE_REMOTE = 2;

    /**
     * The L suffix makes the product a long: 5 × 60 × 1000 = 300,000 ms, which is 5 minutes.
     */
    public static final long WIZARD_PROTECTION_DELAY_TIMEOUT = 5 * 60 * 1000L;
    public static final boolean SMART_BROWSER_POLICY_ENABLED = true;


    /**
     * Key name for a cancelled notification alarm.
     */
    public static final String NOTIFICATION_ALARM_CANCELED = "notification_alarm_cancelled";

    public static final String SETTINGS_APP_ID = "com.android.settings";
    /**
     * Request code checked when the accessibility settings screen returns a result.
     */
    public static final int REQUEST_CODE_ENABLE_ACCESSIBILITY = 24472;

    public static final char GROUP_NAME_PREFIX = '.';
    /**
     * Suffix string for the wizard's selected page key.
     */
    public static final String WIZARD_SELECTED_PAGE_KEY = "_selected";
    /**
     * The leading "" forces string concatenation, giving ".g". Without it, '.' + "g" would still
     * make a string, but '.' + 'g' alone would be the int 149.
     */
    public static final String GROUP_PREFIX = "" + GROUP_NAME_PREFIX + "g";

    /**
     * Android string resource ids. A caller reading by index gets them in this order. The array
     * itself is mutable even though the field is final.
     */
    public static final int[] REMOTE_COMMANDS = new int[] {
        R.string.command_quick_lock,
        R.string.command_locate_device,
        R.string.command_set_pin,
        R.string.command_start_alarm,
        R.string.command_change_call_ring,
        R.string.command_get_device_info,
        R.string.command_quick_bonus,
        R.string.command_temp_policy_off,
        R.string.command_get_sms_log,
        R.string.command_get_call_log
    };
}
