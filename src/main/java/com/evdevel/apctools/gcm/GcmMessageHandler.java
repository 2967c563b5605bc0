package com.evdevel.apctools.gcm;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.admin.AdminImpl;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.ChatService;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.util.MapBuilder;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the push messages sent to this device (each one an intent whose extras are the message's data) and
 * hands them on: a reply (push_type_response) to MyApplication ("MSG_GCM_EVENT"), where the request's
 * MessageWaitHandler gets it; a request from a device of this account to the answer of its push type, whose reply
 * parts go back to the requester's token.
 */
public class GcmMessageHandler extends Service {

    /**
     * What this device answers to one type of request: the data of the reply's parts, in order, or none for no
     * reply. What it throws is answered as the reply's error (push_key_error). Runs off the main thread.
     */
    public interface RequestAnswer {
        List<Map<String, Object>> answer(Context context, Bundle request) throws Exception;
    }

    /**
     * The answers by push type (the push_type_* value); onCreate puts the app's own.
     */
    public static final Map<String, RequestAnswer> REQUEST_ANSWERS = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        REQUEST_ANSWERS.put(getString(R.string.push_type_message), GcmMessageHandler::onChatMessage);
        REQUEST_ANSWERS.put(getString(R.string.push_type_message_delivered), GcmMessageHandler::onChatMessageDelivered);
        REQUEST_ANSWERS.put(getString(R.string.push_type_get_apps), GcmMessageHandler::onGetApps);
        REQUEST_ANSWERS.put(getString(R.string.push_type_get_usage), GcmMessageHandler::onGetUsage);
        REQUEST_ANSWERS.put(getString(R.string.push_type_webdata), GcmMessageHandler::onGetWebdata);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Bundle data = intent == null ? null : intent.getExtras();
        if (data == null) {
            return START_NOT_STICKY;
        }
        if (getString(R.string.push_type_response).equals(data.getString(getString(R.string.push_key_type)))) {
            // handed on in the order of arrival
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.MSG_GCM_EVENT).putExtras(data));
        } else {
            final Context context = this;
            Utils.runAsyncHandleException(() -> onRequest(context, data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Requests from another account, and those of a type that this device does not answer, get no reply.
     */
    private static void onRequest(Context context, Bundle request) throws Exception {
        PrefUtils localPrefs = new PrefUtils(context, "default");
        String userId = localPrefs.getUserId();
        RequestAnswer answer = REQUEST_ANSWERS.get(request.getString(context.getString(R.string.push_key_type), ""));
        if (answer == null || userId == null || !userId.equals(request.getString(context.getString(R.string.push_key_user_id)))) {
            return;
        }
        List<Map<String, Object>> parts;
        try {
            parts = answer.answer(context, request);
        } catch (Exception e) {
            Utils.recordException(e);
            parts = new ArrayList<>();
            parts.add(MapBuilder.start(new HashMap<String, Object>())
                    .with(context.getString(R.string.push_key_error), e.toString()).build());
        }
        // the parts are counted from 0 in one session; the last one carries the total
        Utils.GCMSessionContainer session = new Utils.GCMSessionContainer();
        GcmServerSideSender sender = new GcmServerSideSender(context);
        for (int i = 0; i < parts.size(); i++) {
            Map<String, Object> part = new HashMap<>(parts.get(i));
            if (i == parts.size() - 1) {
                part.put(context.getString(R.string.push_key_msg_total), parts.size());
            }
            sender.sendHttpJsonDownstreamMessage(request.getString(context.getString(R.string.push_key_token)),
                    Utils.createMessage(context, request.getString(context.getString(R.string.push_key_msg_id)),
                            context.getString(R.string.push_type_response), userId, localPrefs.getGcmToken(), part,
                            false, session));
        }
    }

    /**
     * A chat message (ChatModel.createMessageData) is kept with the sender's messages under the sender's id, shown
     * (when its flags force the messenger open) or notified, and its delivery confirmed to the sender.
     */
    private static List<Map<String, Object>> onChatMessage(Context context, Bundle request) {
        String sender = request.getString(context.getString(R.string.push_data_key_msg_sender));
        String text = request.getString(context.getString(R.string.push_data_key_msg));
        String flags = request.getString(context.getString(R.string.push_data_key_msg_flags), "");
        // the message is sent with its id (its time) + 1
        String messageId = String.valueOf(Long.parseLong(request.getString(context.getString(R.string.push_data_key_msg_time))) - 1);
        PrefUtils senderPrefs = new PrefUtils(context, sender);
        senderPrefs.put(R.string.pref_local_key_gcm_token, request.getString(context.getString(R.string.push_key_token)));
        senderPrefs.apply();
        senderPrefs.addMessage(messageId, text, false, false, flags);

        Bundle chatData = new Bundle();
        chatData.putString(Constants.MSG_CHAT_MSG_CLIENT_NAME_KEY, sender);
        chatData.putString(Constants.MSG_CHAT_DELIVERED_MSG_ID, messageId);
        Utils.notifyChatMessage(context, chatData);
        if (flags.indexOf(ChatModel.MESSAGE_FLAG_NAG) != -1) {
            ChatService.showNag(context, sender);
        } else if (flags.indexOf(ChatModel.MESSAGE_FLAG_OPEN_MSGR) != -1) {
            ChatService.show(context, sender);
        } else {
            String name = senderPrefs.getString(R.string.pref_key_pim_name, "");
            ChatModel.newMessageNotification(context, sender, name.isEmpty() ? sender : name, text, sender.hashCode());
        }

        PrefUtils localPrefs = new PrefUtils(context, "default");
        HashMap<String, Object> confirmation = new HashMap<>();
        confirmation.put(context.getString(R.string.push_data_key_msg_time), messageId);
        confirmation.put(context.getString(R.string.push_data_key_msg_sender), localPrefs.getCurrentClientName());
        String error = Utils.sendPushRequest(context, senderPrefs.getGcmToken(),
                context.getString(R.string.push_type_message_delivered), confirmation, localPrefs, System.currentTimeMillis());
        if (error != null) {
            Utils.logInfo("delivery confirmation not sent: " + error);
        }
        return Collections.emptyList();
    }

    /**
     * The other device confirms that it got the message of this id.
     */
    private static List<Map<String, Object>> onChatMessageDelivered(Context context, Bundle request) {
        String peer = request.getString(context.getString(R.string.push_data_key_msg_sender));
        ChatModel.confirmMessageDelivered(context, request.getString(context.getString(R.string.push_data_key_msg_time)),
                new PrefUtils(context, peer));
        return Collections.emptyList();
    }

    /**
     * The parent asks for this device's state; the changes that it sends with the request are applied first. The
     * answer: the day's figures (screen time, the most used app, the usage per app, the device's status, the time
     * of the answer), then this device's settings, apps, policies and websites with their statistics. The apps used
     * today and those of the launcher are recorded (unlocked), so that the parent lists them. The parent names
     * itself: unless this device has a master, the parent becomes it; the chat with the parent keeps its token.
     */
    private static List<Map<String, Object>> onGetApps(Context context, Bundle request) throws Exception {
        PrefUtils localPrefs = new PrefUtils(context, "default");
        String config = request.getString(context.getString(R.string.push_data_key_config));
        if (config != null) {
            PrefUtils.importAll(localPrefs, JsonParser.parseString(config).getAsJsonObject(), false);
            AppLockService.notifyApplicationPolicyChanged(context);
        }
        String parent = request.getString(context.getString(R.string.push_data_key_msg_sender), "");
        // the chat with the parent has its token before the parent is named the master
        PrefUtils parentPrefs = new PrefUtils(context, parent);
        parentPrefs.put(R.string.pref_local_key_gcm_token, request.getString(context.getString(R.string.push_key_token)));
        parentPrefs.apply();
        if (localPrefs.getString(R.string.pref_key_master_name, "").isEmpty()) {
            localPrefs.put(R.string.pref_key_master_name, parent);
            localPrefs.apply();
        }
        Resources resources = Utils.getResourcesForGcm(context);
        long[] today = Utils.timePeriodToArray(resources.getString(R.string.str_today), resources);
        Map<String, UsageStats> usage = getUsage(context, today[0], today[1]);
        long screenTime = 0;
        UsageStats mostUsed = null;
        for (UsageStats stats : usage.values()) {
            screenTime += stats.getTotalTimeInForeground();
            if (mostUsed == null || stats.getTotalTimeInForeground() > mostUsed.getTotalTimeInForeground()) {
                mostUsed = stats;
            }
        }
        SharedPreferences recorded = localPrefs.getAppsLockForPolicy();
        SharedPreferences.Editor editor = recorded.edit();
        Set<String> apps = new HashSet<>(usage.keySet());
        for (ResolveInfo app : Utils.getAppsWithMain(context)) {
            apps.add(app.activityInfo.packageName);
        }
        apps.remove(context.getPackageName());
        for (String app : apps) {
            if (!recorded.contains(app)) {
                editor.putBoolean(app, false);
            }
        }
        editor.commit();

        Map<String, Object> day = new HashMap<>();
        day.put(context.getString(R.string.pref_local_key_screen_time_cache), screenTime);
        if (mostUsed != null) {
            day.put(context.getString(R.string.pref_local_key_app_time_cache), mostUsed.getPackageName());
        }
        day.put(context.getString(R.string.pref_local_key_usage_cache), toUsageJson(usage));
        day.put(context.getString(R.string.pref_local_key_device_status), new JSONObject()
                .put("btry_inf", Utils.getBatteryLevel(context))
                .put("wifi_nt", AppLockService.getNetworkName(context).replace("\"", ""))
                .put("mprm_inf", getMissingPermissions(context)).toString());
        day.put(context.getString(R.string.pref_local_key_last_ping_received), System.currentTimeMillis());
        return Arrays.asList(day, MapBuilder.start(new HashMap<String, Object>()).with(
                context.getString(R.string.push_data_key_config),
                PrefUtils.exportAll(localPrefs, PrefUtils.getSyncSections(), null, true).toString()).build());
    }

    /**
     * The usage per app in the range that the request names.
     */
    private static List<Map<String, Object>> onGetUsage(Context context, Bundle request) throws JSONException {
        long from = Long.parseLong(request.getString(context.getString(R.string.push_data_usage_time_range_start)));
        long to = Long.parseLong(request.getString(context.getString(R.string.push_data_usage_time_range_end)));
        return Collections.singletonList(MapBuilder.start(new HashMap<String, Object>()).with(
                context.getString(R.string.pref_local_key_usage_cache),
                toUsageJson(getUsage(context, from, to))).build());
    }

    /**
     * The websites data with its statistics, as clients of versions 264 to 324 send it.
     */
    private static List<Map<String, Object>> onGetWebdata(Context context, Bundle request) throws JSONException {
        StringBuffer web = new StringBuffer();
        new PrefUtils(context, "default").getmDomainCollector().export(true, web);
        return Collections.singletonList(MapBuilder.start(new HashMap<String, Object>()).with(
                context.getString(R.string.push_data_key_config), web.toString()).build());
    }

    /**
     * The apps used in the range, by package.
     */
    private static Map<String, UsageStats> getUsage(Context context, long from, long to) {
        Map<String, UsageStats> usage = new HashMap<>();
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        for (UsageStats stats : manager.queryAndAggregateUsageStats(from, to).values()) {
            if (stats.getTotalTimeInForeground() > 0) {
                usage.put(stats.getPackageName(), stats);
            }
        }
        return usage;
    }

    /**
     * {package: "usageMillis_lastUsedMillis"}, as the parent keeps it (pref_local_key_usage_cache).
     */
    private static String toUsageJson(Map<String, UsageStats> usage) throws JSONException {
        JSONObject json = new JSONObject();
        for (UsageStats stats : usage.values()) {
            json.put(stats.getPackageName(), stats.getTotalTimeInForeground() + "_" + stats.getLastTimeUsed());
        }
        return json.toString();
    }

    /**
     * The importance of each permission that this device lacks (as HomeFragment shows it: up to 2 critical, up to 5
     * important): usage access and the overlay, then the device administrator, then location.
     */
    private static JSONArray getMissingPermissions(Context context) {
        JSONArray missing = new JSONArray();
        List<UsageStats> stats = Utils.getRecentUsageStats(context);
        if (stats == null || stats.isEmpty()) {
            missing.put(1);
        }
        if (!Utils.verifyWindowOverlay(context)) {
            missing.put(2);
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (!dpm.isAdminActive(new ComponentName(context, AdminImpl.class))) {
            missing.put(4);
        }
        if (!Utils.hasLocationPermission(context)) {
            missing.put(6);
        }
        return missing;
    }

    /**
     * Messages are told apart by their push type, so two push_type_* strings of one value would
     * hand one kind of message to the other's handler: the app does not start with such a clash.
     */
    public static void validatePushTypes(Context context) {
        Set<String> types = new HashSet<>();
        try {
            for (Field field : R.string.class.getFields()) {
                if (field.getName().startsWith("push_type_") && !types.add(context.getString(field.getInt(null)))) {
                    throw new IllegalStateException("push type of " + field.getName() + " is used twice");
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
