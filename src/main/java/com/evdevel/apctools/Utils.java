package com.evdevel.apctools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdevel.apctools.admin.AdminImpl;
import com.evdevel.apctools.gcm.GcmServerSideSender;
import com.evdevel.apctools.gcm.MessageWaitHandler;
import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.BrowserTracker;
import com.evdevel.apctools.locker.lock.ChatService;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.ui.Dialogs;
import com.evdevel.apctools.locker.ui.IConfigDataChangeListener;
import com.evdevel.apctools.locker.ui.LauncherActivity;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.AppPolicy;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.FitnessInfo;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.cloudmessaging.PushRelay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.androidmanagement.v1.model.ApplicationPolicy;
import com.google.api.services.androidmanagement.v1.model.Policy;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared across the app.
 */
public class Utils {

    /**
     * Launchers never offered as the one this app's home screen forwards to: this app itself,
     * which would forward to itself.
     */
    public static final String[] RESTRICTED_LAUNCHERS_ARRAY = new String[]{
            BuildConfig.APPLICATION_ID,
            "com.evdevel.apctools"
    };

    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog mProgressDialog;
    private static volatile boolean mTempDebugMode = false;

    /**
     * Reads only BuildConfig, so it is safe in static initialisers.
     */
    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    /**
     * Set from the settings screen; kept in memory only, so it ends with the process.
     */
    public static boolean isTempDebugMode() {
        return mTempDebugMode;
    }

    public static void setTempDebugMode(boolean enabled) {
        mTempDebugMode = enabled;
    }

    /**
     * Needs the default FirebaseApp; getFirebaseApp creates it at the app's start.
     */
    public static void recordException(Throwable e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void logInfo(String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }

    /**
     * Serializes only fields marked @Expose, as GroupContainer expects, and policies as their JSON.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(AppPolicy.class, new AppPolicy.PolicyGsonSerializer())
                .registerTypeAdapter(AppPolicy.class, new AppPolicy.PolicyGsonDeserializer())
                .create();
    }

    /**
     * The default app, created from the google_app_id and related resources when the init provider
     * has not created it yet.
     */
    public static FirebaseApp getFirebaseApp(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            return FirebaseApp.initializeApp(context);
        }
        return FirebaseApp.getInstance();
    }

    /**
     * Cloud Functions run in the same project as the database.
     */
    public static FirebaseApp getFirebaseForFunctions(Context context) {
        return getFirebaseApp(context);
    }

    public static FirebaseAuth getFirebaseAuth(Context context) {
        return FirebaseAuth.getInstance(getFirebaseApp(context));
    }

    public static FirebaseDatabase getFirebaseDatabase(Context context) {
        return FirebaseDatabase.getInstance(getFirebaseApp(context));
    }

    public static boolean isAnonymous(FirebaseUser user) {
        return user.isAnonymous();
    }

    /**
     * One of the worker URL prefixes listed under the snapshot, at random to spread the load; null
     * when none is listed.
     */
    public static String pickWorker(DataSnapshot workers) {
        List<String> prefixes = new ArrayList<>();
        for (DataSnapshot worker : workers.getChildren()) {
            Object value = worker.getValue();
            if (value instanceof String && !((String) value).isEmpty()) {
                prefixes.add((String) value);
            }
        }
        if (prefixes.isEmpty()) {
            return null;
        }
        return prefixes.get(new Random().nextInt(prefixes.size()));
    }

    /**
     * Returns -1 for a key that Firebase accepts, else the index of the first character it
     * rejects: '.', '#', '$', '[', ']', '/' and control characters.
     */
    public static int validateFirebaseKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (".#$[]/".indexOf(c) != -1 || c < 0x20 || c == 0x7f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Push session state handed on to the messages built for one request: the parts of one reply are counted in it.
     */
    public static class GCMSessionContainer {
        private int messageCounter;
    }

    /**
     * Who asks a remote client: the context, the signed-in database user and the parameters sent
     * with the request.
     */
    public static class RequestToRemoteContext {
        public final Context context;
        public final MyApplication.RemoteDbUser dbUser;
        public final HashMap<String, String> parameters = new HashMap<>();

        public RequestToRemoteContext(Context context, MyApplication.RemoteDbUser dbUser) {
            this.context = context;
            this.dbUser = dbUser;
        }
    }

    // Push messages

    /**
     * The push message of pushType with data (each value sent as text) from the device of userId and gcmToken, where
     * replies go, to another device (GcmServerSideSender names the receiver). correlationId is the request's id,
     * which its reply keeps; each message built with the same sessionContainer is the next part.
     */
    public static JSONObject createMessage(Context context, String correlationId, String pushType, String userId,
                                           String gcmToken, Map<String, Object> data, boolean ignoreOrder,
                                           GCMSessionContainer sessionContainer) throws JSONException {
        JSONObject payload = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() != null) {
                payload.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        payload.put(context.getString(R.string.push_key_type), pushType);
        payload.put(context.getString(R.string.push_key_msg_id), correlationId);
        payload.put(context.getString(R.string.push_key_user_id), userId);
        payload.put(context.getString(R.string.push_key_token), gcmToken);
        payload.put(context.getString(R.string.push_version), String.valueOf(BuildConfig.VERSION_CODE));
        payload.put(context.getString(R.string.push_key_msg_counter), String.valueOf(sessionContainer.messageCounter++));
        if (ignoreOrder) {
            payload.put(context.getString(R.string.push_key_ignore_msg_order), "");
        }
        return new JSONObject().put("priority", "high").put("data", payload);
    }

    /**
     * Sends one request of pushType with data to the device of gcmToken; null when the push service took it, else
     * its error. Blocks: call it off the main thread.
     */
    public static String sendPushRequest(Context context, String gcmToken, String pushType, Map<String, Object> data,
                                         PrefUtils localPrefs, long messageId) {
        try {
            JSONObject answer = new JSONObject(new GcmServerSideSender(context).sendHttpJsonDownstreamMessage(gcmToken,
                    createMessage(context, String.valueOf(messageId), pushType, localPrefs.getUserId(),
                            localPrefs.getGcmToken(), data, false, new GCMSessionContainer())));
            return answer.optInt("failure") == 0 ? null : answer.getJSONArray("results").getJSONObject(0).optString("error");
        } catch (IOException | JSONException e) {
            return e.toString();
        }
    }

    /**
     * Sends a request of pushType with data to the device of gcmToken; the parts of its reply reach waitHandler,
     * whose id is the request's, through sender (MyApplication). When the request can't be sent, the handler gets
     * the error and onWaitExpired() at once.
     */
    public static void executeGcmRequest(final Context context, final IAppMessageSender sender, final String gcmToken,
                                         final String pushType, final Map<String, Object> data,
                                         final PrefUtils localPrefs, final MessageWaitHandler waitHandler) {
        sender.addMessageWaitHandler(waitHandler);
        runAsync(() -> {
            final String error = sendPushRequest(context, gcmToken, pushType, data, localPrefs, waitHandler.getMessageId());
            if (error != null) {
                mMainHandler.post(() -> {
                    sender.removeMessageWaitHandler(waitHandler.getMessageId());
                    waitHandler.setErr(error);
                    waitHandler.onWaitExpired();
                });
            }
        });
    }

    /**
     * Sends the chat message data (ChatModel.createMessageData) to the device of gcmToken; on the main thread the
     * listener then gets the error, if any, and onComplete().
     */
    public static void executeMessageSendRequest(final Context context, final String gcmToken,
                                                 final HashMap<String, Object> data, final PrefUtils localPrefs,
                                                 final ResponseProgressListener listener) {
        runAsync(() -> {
            final String error = sendPushRequest(context, gcmToken, context.getString(R.string.push_type_message), data,
                    localPrefs, System.currentTimeMillis());
            if (listener != null) {
                mMainHandler.post(() -> {
                    if (error != null) {
                        listener.setResponseErr(error);
                    }
                    listener.onComplete();
                });
            }
        });
    }

    /**
     * Drops this device's push token; the new one comes through the token service (InstanceIDListenerServiceImpl),
     * which publishes it.
     */
    public static void resetPushToken(final Activity activity) {
        runAsyncHandleException(() -> PushRelay.deleteToken(activity));
    }

    /**
     * Publishes this device's push token for the client of prefUtils, changed or not.
     */
    public static void forceUpdateGCMToken(Context context, PrefUtils prefUtils) {
        AppLockService.checkGcmToken(context, prefUtils, true);
    }

    /**
     * Makes clientName the current remote client: its preferences get the parameters of requestContext (its guid
     * among them), this device as its master and the push token that it published, and its data is asked for. A
     * client without a token is flagged (pref_local_key_remote_pushid_error) and, on the main screen, the user is
     * told.
     */
    public static void setRemoteClient(final RequestToRemoteContext requestContext, final MyApplication app,
                                       final String clientName, String clientGuid, final PrefUtils localPrefs,
                                       final AsyncRequestListener listener) {
        final PrefUtils clientPrefs = new PrefUtils(app, clientName);
        for (Map.Entry<String, String> parameter : requestContext.parameters.entrySet()) {
            clientPrefs.put(parameter.getKey(), parameter.getValue());
        }
        clientPrefs.put(R.string.pref_key_master_name, localPrefs.getCurrentClientName());
        clientPrefs.apply();
        app.setPrefUtils(clientPrefs);
        runAsync(() -> {
            if (!requestContext.dbUser.startDbOperations()) {
                Dialogs.getGenericConnectionErrorDialog(requestContext.context);
                return;
            }
            getFirebaseDatabase(app).getReference().child(Constants.FIREBASE_USERS_KEY).child(localPrefs.getUserId())
                    .child(Constants.FIREBASE_DEVICES_KEY).child(clientName).child(Constants.DEVICE_KEY_PUSH_TOKEN)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot token) {
                            requestContext.dbUser.finishDbOperations();
                            String gcmToken = token.exists() ? token.getValue().toString() : "";
                            clientPrefs.put(R.string.pref_local_key_gcm_token, gcmToken);
                            clientPrefs.put(R.string.pref_local_key_remote_pushid_error, gcmToken.isEmpty());
                            clientPrefs.apply();
                            if (gcmToken.isEmpty() && requestContext.context instanceof MainLockActivity) {
                                Dialogs.getClientPushNotRegistedDialog((MainLockActivity) requestContext.context).show();
                            }
                            executeGcmGetAppsRequest(requestContext, app, clientName, gcmToken, localPrefs, listener);
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            requestContext.dbUser.finishDbOperations();
                            Dialogs.getGenericConnectionErrorDialog(requestContext.context);
                        }
                    });
        });
    }

    // Requests to a remote client

    /**
     * How long the reply to a request to a remote client is waited for.
     */
    private static final long REMOTE_REPLY_WAIT = TimeUnit.MINUTES.toMillis(1);
    private static long sLastRequestId;

    /**
     * Stores a part of a remote client's reply; see executeRemoteRequest.
     */
    interface ReplyStore {
        void store(Bundle part) throws Exception;
    }

    /**
     * Waits for the reply to a request to a remote client: each part is stored (on the main thread), the screen
     * shown, when it shows such data (IConfigDataChangeListener), is told once all are, and the listener, if any,
     * hears of the parts and of the end or failure of the request.
     */
    private static class RemoteReplyHandler extends MessageWaitHandler {
        private final MyApplication mApp;
        private final AsyncRequestListener mListener;
        private final ReplyStore mStore;

        RemoteReplyHandler(MyApplication app, long id, AsyncRequestListener listener, ReplyStore store) {
            super(id, System.currentTimeMillis() + REMOTE_REPLY_WAIT);
            mApp = app;
            mListener = listener;
            mStore = store;
        }

        @Override
        public void onMessageReceived(Bundle part) {
            try {
                mStore.store(part);
            } catch (Exception e) {
                recordException(e);
            }
            if (mListener != null) {
                mListener.onMessageReceived(part);
            }
        }

        @Override
        public void onHandlerFinished() {
            Activity activity = mApp.getLastActivity();
            if (activity instanceof MainLockActivity) {
                Fragment screen = ((MainLockActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                if (screen instanceof IConfigDataChangeListener) {
                    ((IConfigDataChangeListener) screen).onConfigDataChanged(activity);
                }
            }
            if (mListener != null) {
                mListener.onRequestFinished(this);
            }
        }

        @Override
        public void onWaitExpired() {
            if (mListener != null) {
                mListener.onWaitExpired();
            }
        }
    }

    /**
     * Sends a request of pushType with data to the remote client of gcmToken; store keeps each part of its reply.
     * The listener (may be null) gets the request's id first.
     */
    static void executeRemoteRequest(MyApplication app, String gcmToken, int pushType, Map<String, Object> data,
                                     PrefUtils localPrefs, AsyncRequestListener listener, ReplyStore store) {
        long id;
        synchronized (Utils.class) {
            id = sLastRequestId = Math.max(System.currentTimeMillis(), sLastRequestId + 1);
        }
        if (listener != null) {
            listener.setMessageId(id);
        }
        executeGcmRequest(app, app, gcmToken, app.getString(pushType), data, localPrefs,
                new RemoteReplyHandler(app, id, listener, store));
    }

    /**
     * Asks the remote client for its state of the day, its apps, policies, settings and websites, and keeps them
     * in its preferences here. Changes made here that the client does not have yet go with the request: the
     * client applies them first, so that its answer holds them. The request names this device, the client's
     * master unless it has one.
     */
    public static void executeGcmGetAppsRequest(RequestToRemoteContext requestContext, final MyApplication app,
                                                String clientName, String gcmToken, PrefUtils localPrefs,
                                                AsyncRequestListener listener) {
        final PrefUtils clientPrefs = new PrefUtils(app, clientName);
        HashMap<String, Object> data = new HashMap<>();
        data.put(app.getString(R.string.push_data_key_msg_sender), localPrefs.getCurrentClientName());
        if (clientPrefs.hasLocalChangesForRemote()) {
            try {
                data.put(app.getString(R.string.push_data_key_config),
                        PrefUtils.exportAll(clientPrefs, PrefUtils.getSyncSections(), null, false).toString());
            } catch (JSONException e) {
                recordException(e);
            }
        }
        final String today = getResourcesForGcm(app).getString(R.string.str_today);
        executeRemoteRequest(app, gcmToken, R.string.push_type_get_apps, data, localPrefs, listener,
                part -> storeRemoteReply(app, clientPrefs, part, today));
    }

    /**
     * Asks the remote client for its app usage in the period and range of data.
     */
    public static void requestRemoteUsage(RequestToRemoteContext requestContext, NoOverrideHashmap<String, String> data,
                                          final String period, final MyApplication app, PrefUtils serverPrefs,
                                          final PrefUtils prefs, AsyncRequestListener listener) {
        executeRemoteRequest(app, prefs.getGcmToken(), R.string.push_type_get_usage, new HashMap<String, Object>(data),
                serverPrefs, listener, part -> storeRemoteReply(app, prefs, part, period));
    }

    /**
     * The client's answer to the apps or usage request, as its screens read it here: the day's figures, the
     * usage of the period (pref_local_key_usage_cache + "_" + period: {package: "usage_lastUsed"}), and its
     * settings, apps, policies and websites. A part that tells the client's error brings nothing.
     */
    private static void storeRemoteReply(Context context, PrefUtils clientPrefs, Bundle part, String period)
            throws JSONException {
        if (part.containsKey(context.getString(R.string.push_key_error))) {
            return;
        }
        long now = System.currentTimeMillis();
        String config = part.getString(context.getString(R.string.push_data_key_config));
        if (config != null) {
            JsonObject data = JsonParser.parseString(config).getAsJsonObject();
            PrefUtils.importAll(clientPrefs, data, false);
            storeWebStatus(clientPrefs, data);
        }
        String usage = part.getString(context.getString(R.string.pref_local_key_usage_cache));
        if (usage != null) {
            clientPrefs.put(context.getString(R.string.pref_local_key_usage_cache) + "_" + period, usage);
            clientPrefs.put(R.string.pref_local_key_last_usage_upd_from_remt, now);
        }
        for (int key : new int[]{R.string.pref_local_key_screen_time_cache,
                R.string.pref_local_key_last_ping_received}) {
            String value = part.getString(context.getString(key));
            if (value != null) {
                clientPrefs.put(key, Long.parseLong(value));
            }
        }
        for (int key : new int[]{R.string.pref_local_key_app_time_cache, R.string.pref_local_key_device_status}) {
            String value = part.getString(context.getString(key));
            if (value != null) {
                clientPrefs.put(key, value);
            }
        }
        clientPrefs.put(R.string.pref_local_key_last_update_from_remote, now);
        clientPrefs.apply();
    }

    /**
     * The supported browsers and the state of the accessibility service that the client's websites data
     * ({"web": ...}) tells.
     */
    static void storeWebStatus(PrefUtils clientPrefs, JsonObject data) {
        JsonObject web = data.getAsJsonObject("web");
        clientPrefs.put(R.string.pref_local_key_supported_browsers, web.has("sbr") ? web.get("sbr").getAsString() : "");
        clientPrefs.put(R.string.pref_local_key_accessibility_status_on, !web.has("accessibility"));
    }

    /**
     * The policy editors' reload: the client sends its policies (with the rest of its data) again.
     */
    public static void requestRemotePolicies(Context context, MyApplication app, PrefUtils serverPrefs, PrefUtils prefs) {
        executeGcmGetAppsRequest(new RequestToRemoteContext(context, app.getDbUser()), app,
                prefs.getCurrentClientName(), prefs.getGcmToken(), serverPrefs, null);
    }

    /**
     * The cached usage of the period is valid when it was received after the start of the range of data.
     */
    public static boolean checkRemoteStatsCacheValid(Context context, PrefUtils prefs, String period,
                                                     NoOverrideHashmap<String, String> data) {
        Long received = prefs.getLongOrNull(R.string.pref_local_key_last_usage_upd_from_remt);
        return received != null
                && prefs.getString(context.getString(R.string.pref_local_key_usage_cache) + "_" + period, null) != null
                && received >= Long.parseLong(data.get(context.getString(R.string.push_data_usage_time_range_start)));
    }

    /**
     * Removes the client from the account's devices in the database (off the UI thread), then its preferences
     * here; when it was the client shown, this device's own are shown instead.
     */
    public static void deleteClientAsync(final Context context, final MyApplication app, final String clientName,
                                         final String userUid) {
        runAsync(() -> {
            final MyApplication.RemoteDbUser dbUser = app.getDbUser();
            if (!dbUser.startDbOperations()) {
                Dialogs.getGenericConnectionErrorDialog(context);
                return;
            }
            getFirebaseDatabase(app).getReference().child(Constants.FIREBASE_USERS_KEY).child(userUid)
                    .child(Constants.FIREBASE_DEVICES_KEY).child(clientName).removeValue()
                    .addOnCompleteListener(task -> {
                        dbUser.finishDbOperations();
                        if (!task.isSuccessful()) {
                            Dialogs.getGenericConnectionErrorDialog(context);
                            return;
                        }
                        new PrefUtils(app, clientName).clear();
                        if (clientName.equals(app.getPrefUtils().getPrefFileName())) {
                            app.setPrefUtils(app.getLocalPrefUtils());
                        }
                    });
        });
    }

    // EMM requests

    /**
     * Posts the EMM request data to the worker at workerUrlPrefix (off the UI thread) as the push message that
     * createMessage builds, which names this device, so that the worker's reply comes back to it as a push.
     */
    public static void executeEmmRequest(final Context context, IAppMessageSender sender, final String workerUrlPrefix,
                                         final NoOverrideHashmap<String, String> data, final PrefUtils localPrefs,
                                         ResponseProgressListener listener) {
        runAsyncHandleException(() -> {
            byte[] body = createMessage(context, String.valueOf(System.currentTimeMillis()),
                    context.getString(R.string.push_type_emm), localPrefs.getUserId(), localPrefs.getGcmToken(),
                    new HashMap<String, Object>(data), false, new GCMSessionContainer())
                    .toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(workerUrlPrefix).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            connection.getResponseCode(); // the request is sent when its answer is read
            connection.disconnect();
        });
    }

    /**
     * Sets each of the ';'-separated packages to installType in the EMM policy of the current client (its
     * pref_key_emm_policy_name, policyId, to which its device deviceId is enrolled), through the functions
     * getPolicy and setPolicy; the listener then gets the error, if any, and onComplete() on the main thread.
     */
    public static void sendAppsPolicy(final Activity activity, MyApplication app, String policyId, String deviceId,
                                      final String packages, final String installType,
                                      final ResponseProgressListener listener) {
        final PrefUtils prefUtils = app.getPrefUtils();
        EmmApiUtils.requestEmmAppPolicy(activity, prefUtils, new GenericCallback<Policy>() {
            @Override
            public void callback(Policy policy) {
                if (policy.getApplications() == null) {
                    policy.setApplications(new ArrayList<ApplicationPolicy>());
                }
                for (String packageName : packages.split(";")) {
                    ApplicationPolicy listed = null;
                    for (ApplicationPolicy application : policy.getApplications()) {
                        if (packageName.equals(application.getPackageName())) {
                            listed = application;
                        }
                    }
                    if (listed != null) {
                        listed.setInstallType(installType);
                    } else if (!packageName.isEmpty()) {
                        EmmApiUtils.addAppToPolicy(policy, packageName, installType, null);
                    }
                }
                EmmApiUtils.saveEmmAppPolicy(activity, prefUtils, policy, new GenericCallback<String>() {
                    @Override
                    public void callback(String result) {
                        listener.onComplete();
                    }

                    @Override
                    public void error(Exception exception) {
                        completeWithError(listener, exception);
                    }
                });
            }

            @Override
            public void error(Exception exception) {
                completeWithError(listener, exception);
            }
        });
    }

    private static void completeWithError(ResponseProgressListener listener, Exception exception) {
        listener.setResponseErr(exception.getMessage() != null ? exception.getMessage() : exception.toString());
        listener.onComplete();
    }

    /**
     * Fills PrefUtils.getEmmApprovedAppsPref of the current client with the apps of its EMM policy that are not
     * blocked; the listener then gets the error, if any, and onComplete() on the main thread.
     */
    public static void requestEmmApprovedAppsList(Activity activity, MyApplication app, String policyName,
                                                  ResponseProgressListener listener) {
        requestEmmPolicyApps(activity, app.getPrefUtils(), false, listener);
    }

    /**
     * As requestEmmApprovedAppsList, and fills PrefUtils.getEmmSelfInstallApprovedAppsPref with the apps that the
     * policy makes available for the user to install (AVAILABLE).
     */
    public static void requestEmmSelfInstallApprovedAppsList(Activity activity, MyApplication app, String policyName,
                                                             ResponseProgressListener listener) {
        requestEmmPolicyApps(activity, app.getPrefUtils(), true, listener);
    }

    private static void requestEmmPolicyApps(Context context, final PrefUtils prefUtils, final boolean selfInstall,
                                             final ResponseProgressListener listener) {
        EmmApiUtils.requestEmmAppPolicy(context, prefUtils, new GenericCallback<Policy>() {
            @Override
            public void callback(Policy policy) {
                SharedPreferences.Editor approved = prefUtils.getEmmApprovedAppsPref().edit().clear();
                SharedPreferences.Editor available = prefUtils.getEmmSelfInstallApprovedAppsPref().edit();
                if (selfInstall) {
                    available.clear();
                }
                if (policy.getApplications() != null) {
                    for (ApplicationPolicy application : policy.getApplications()) {
                        if (!"BLOCKED".equals(application.getInstallType())) {
                            approved.putBoolean(application.getPackageName(), true);
                        }
                        if (selfInstall && "AVAILABLE".equals(application.getInstallType())) {
                            available.putBoolean(application.getPackageName(), true);
                        }
                    }
                }
                approved.apply();
                available.apply();
                listener.onComplete();
            }

            @Override
            public void error(Exception exception) {
                completeWithError(listener, exception);
            }
        });
    }

    // Messenger

    /**
     * The notification of the app's foreground services, on ChatModel's foreground channel, under
     * the app's name (or its neutral name); a tap opens the messenger of the device of prefUtils, its chat with
     * its parent (its master).
     */
    public static NotificationCompat.Builder buildForegroundMessageNotification(Context context, PrefUtils prefUtils) {
        ChatModel.getNotificationChannel(context);
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(ChatService.ACTION_START);
        intent.putExtra("pref", prefUtils.getString(R.string.pref_key_master_name, ""));
        // request code 1: ChatModel's chat notifications keep their own PendingIntents (their notification ids)
        PendingIntent pi = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean neutral = prefUtils.getBoolean(R.string.pref_key_useNeutralNaming, false);
        return new NotificationCompat.Builder(context, ChatModel.FOREGROUND_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(neutral ? R.string.neutral_application_name : R.string.application_name))
                .setContentText(context.getString(R.string.foreground_notification_msg))
                .setOngoing(true)
                .setContentIntent(pi);
    }

    /**
     * The app's notification channels take the neutral name (or the app's own again); the
     * foreground notifications take it when their services restart.
     */
    public static void applyNeutralNameSetting(Context context, boolean neutral) {
        ChatModel.resetStaticChanelCache();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                channel.setName(context.getString(neutral ? R.string.neutral_application_name : R.string.application_name));
                manager.createNotificationChannel(channel);
            }
        }
    }

    // Start and permissions

    /**
     * While this app is the home screen, a crash would leave the device without one: the crash
     * first turns the launcher replacement off, then goes on as it would have.
     */
    public static void checkLauncherCrashHandler(Context context) {
        if (!isLauncherReplaced(context)) {
            return;
        }
        final PrefUtils localPrefs = new PrefUtils(context, PrefUtils.PREF_FILE_CLIENT_DEFAULT);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            LauncherActivity.disableLauncherReplacement(localPrefs, ex);
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * A device that is controlled here (all modes but the parent's) needs the overlay, usage
     * access, device administrator and location: the first one missing is asked for.
     */
    public static void checkUserPermissions(Activity activity, int operatingMode) {
        if (operatingMode == Constants.OPERATING_MODE_REMOTE) {
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<UsageStats> stats = getRecentUsageStats(activity);
        if (!verifyWindowOverlay(activity)) {
            Dialogs.startAppOverlayAccessDialog(activity);
        } else if (stats == null || stats.isEmpty()) {
            Dialogs.startAppAccessDialog(activity);
        } else if (!dpm.isAdminActive(new ComponentName(activity, AdminImpl.class))) {
            Dialogs.startAdminAccessDialog(activity);
        } else if (!hasLocationPermission(activity)) {
            Dialogs.startUserPermissionsAccessDialog(activity, R.string.user_permissions_msg,
                    () -> ActivityCompat.requestPermissions(activity, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1));
        }
    }

    public static void notifyChatMessage(Context context, Bundle data) {
        Intent intent = new Intent(Constants.MSG_CHAT_MSG);
        intent.putExtras(data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows when the data under the given key last came from the remote client; nothing before the
     * first update.
     */
    public static void showLastUpdateHint(final Activity activity, PrefUtils prefUtils, int prefKeyId) {
        final Long lastUpdate = prefUtils.getLongOrNull(prefKeyId);
        if (lastUpdate == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.last_update_hint,
                        timeMillisToReadableDateString(lastUpdate)), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The browsers whose sites BrowserTracker reads, by name: for a remote client as it last reported them, else
     * those installed here.
     */
    public static String getSupportedBrowsersString(Context context, PrefUtils prefUtils) {
        if (prefUtils != null && prefUtils.isRemoteClient()) {
            return prefUtils.getString(R.string.pref_local_key_supported_browsers, "");
        }
        PackageManager pm = context.getPackageManager();
        StringBuilder names = new StringBuilder();
        for (String packageName : BrowserTracker.SUPPORTED_BROWSERS) {
            try {
                CharSequence name = pm.getApplicationInfo(packageName, 0).loadLabel(pm);
                names.append(names.length() == 0 ? "" : ", ").append(name);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed here
            }
        }
        return names.toString();
    }

    /**
     * Strings exchanged with other devices (period names, keys) are read in English, so both sides
     * agree whatever their own language.
     */
    public static Resources getResourcesForGcm(Context context) {
        return getLocalizedResources(context, new Locale("en")).getResources();
    }

    public static Context getLocalizedResources(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * def when the app has no string of that name.
     */
    public static String getStringResourceByName(Context context, String name, String def) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return def;
        }
        return context.getString(id);
    }

    /**
     * Usage of the last day; empty without usage access.
     */
    public static List<UsageStats> getRecentUsageStats(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - TimeUnit.DAYS.toMillis(1), now);
    }

    /**
     * {start, end} of a period named by its label: today is from midnight until now.
     */
    public static long[] timePeriodToArray(String periodLabel, Resources resources) {
        if (!periodLabel.equals(resources.getString(R.string.str_today))) {
            throw new IllegalArgumentException("Unknown time period " + periodLabel);
        }
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return new long[]{start.getTimeInMillis(), System.currentTimeMillis()};
    }

    /**
     * Minutes of use of a package, or of the packages of a group when app is a group key. The
     * screen group stands for every package but those excluded from it.
     */
    public static long calcUsageStatsMntForApp(Map<String, Long> usage, String app,
                                               Map<PrefUtils.GroupContainer, SharedPreferences> groups, PrefUtils prefUtils) {
        long millis = 0;
        if (Constants.ALL_APPS_GROUP_FULL_NAME.equals(app)) {
            Set<String> excluded = prefUtils.getGroupContent(Constants.ALL_APPS_GROUP_PREFIX).getAll().keySet();
            for (Map.Entry<String, Long> entry : usage.entrySet()) {
                if (!excluded.contains(entry.getKey())) {
                    millis += entry.getValue();
                }
            }
            return TimeUnit.MILLISECONDS.toMinutes(millis);
        }
        Set<String> packages = Collections.singleton(app);
        for (Map.Entry<PrefUtils.GroupContainer, SharedPreferences> group : groups.entrySet()) {
            if (group.getKey().key.equals(app)) {
                packages = group.getValue().getAll().keySet();
            }
        }
        for (String packageName : packages) {
            Long packageMillis = usage.get(packageName);
            if (packageMillis != null) {
                millis += packageMillis;
            }
        }
        return TimeUnit.MILLISECONDS.toMinutes(millis);
    }

    public static String timeMillisToReadableHMSString(Context context, long timeMillis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis);
        return context.getString(R.string.hms_time_format, seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String timeMillisToReadableDateString(Long timeMillis) {
        return java.text.DateFormat.getDateTimeInstance().format(new Date(timeMillis));
    }

    /**
     * Parses an RFC 3339 UTC time such as "2021-03-04T05:06:07.123456Z" (the fraction is
     * optional) into epoch milliseconds.
     */
    public static long zTimestampToMs(String zTimestamp) throws ParseException {
        if (zTimestamp == null || !zTimestamp.endsWith("Z")) {
            throw new ParseException("Not a UTC timestamp: " + zTimestamp, 0);
        }
        String time = zTimestamp.substring(0, zTimestamp.length() - 1);
        long millis = 0;
        int dot = time.indexOf('.');
        if (dot != -1) {
            String fraction = (time.substring(dot + 1) + "00").substring(0, 3);
            try {
                millis = Long.parseLong(fraction);
            } catch (NumberFormatException e) {
                throw new ParseException("Bad fraction: " + zTimestamp, dot);
            }
            time = time.substring(0, dot);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(time).getTime() + millis;
    }

    /**
     * The instant in the device's own time zone.
     */
    public static Calendar utcTimeToCurrent(long utcTimeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(utcTimeMillis);
        return calendar;
    }

    public static boolean verifyWindowOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Percent, from the sticky battery broadcast.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level * 100 / scale;
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFunctioningGooglePlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static List<ResolveInfo> getAppsWithMain(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * System apps with a launcher entry, each once.
     */
    public static List<ApplicationInfo> getSystemAppsWithMain(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> result = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (ResolveInfo info : getAppsWithMain(context)) {
            String packageName = info.activityInfo.packageName;
            if (seen.contains(packageName)) {
                continue;
            }
            seen.add(packageName);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (isSystemApp(applicationInfo)) {
                result.add(applicationInfo);
            }
        }
        return result;
    }

    /**
     * Updated system apps count as system apps.
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True while this app is the default home screen.
     */
    public static boolean isLauncherReplaced(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    public static String getSelfVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tells the lock services to re-read the stored settings.
     */
    public static void notifyPersistedSettingsChanged(Context context, Bundle data) {
        Intent intent = new Intent(ConstantsBase.BROADCAST_NOTIFICATION_LOCK_SYSTEM_TRAY);
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    public interface IFitnessAccessListener {
        void onAccessStatus(boolean hasPermissions, String errorMessage);
    }

    /**
     * Google Fit's read scopes for activity (steps, calories, active time) and location (distance).
     */
    private static final Scope[] FITNESS_SCOPES = {
            new Scope("https://www.googleapis.com/auth/fitness.activity.read"),
            new Scope("https://www.googleapis.com/auth/fitness.location.read")
    };

    public static boolean checkGoogleFitInstalled(Context context) {
        return isPackageInstalled(Constants.GOOGLE_FIT_APP_ID, context.getPackageManager());
    }

    /**
     * Whether a Google account has granted the app read access to its fitness data; with request,
     * asks for it when missing (the answer comes back to the activity under
     * GOOGLE_FIT_PERMISSIONS_REQUEST_CODE).
     */
    public static void checkGoogleFitnessAccess(Activity activity, boolean request, IFitnessAccessListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getAccountForScopes(activity, FITNESS_SCOPES[0], FITNESS_SCOPES);
        boolean hasPermissions = GoogleSignIn.hasPermissions(account, FITNESS_SCOPES);
        if (!hasPermissions && request) {
            GoogleSignIn.requestPermissions(activity, Constants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE, account, FITNESS_SCOPES);
        }
        listener.onAccessStatus(hasPermissions, hasPermissions ? null : activity.getString(R.string.google_fit_app_access_msg));
    }

    /**
     * Reads today's totals of steps, calories, distance (metres) and active time (milliseconds)
     * into fitnessInfo, keyed by field name, then runs onDone on the UI thread. A failed read is
     * kept as the request error.
     */
    public static void requestFitnessDataUpdate(Context context, final FitnessInfo fitnessInfo, final Runnable onDone) {
        GoogleSignInAccount account = GoogleSignIn.getAccountForScopes(context, FITNESS_SCOPES[0], FITNESS_SCOPES);
        HistoryClient historyClient = Fitness.getHistoryClient(context, account);
        final DataType[] types = {DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_CALORIES_EXPENDED,
                DataType.TYPE_DISTANCE_DELTA, DataType.TYPE_MOVE_MINUTES};
        final Field[] fields = {FitnessInfo.KEY_STEPS, FitnessInfo.KEY_CAL, FitnessInfo.KEY_DIST, FitnessInfo.KEY_TIME};
        final List<Task<DataSet>> reads = new ArrayList<>();
        for (DataType type : types) {
            reads.add(historyClient.readDailyTotal(type));
        }
        Tasks.whenAllComplete(reads).addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
            @Override
            public void onComplete(Task<List<Task<?>>> task) {
                for (int i = 0; i < reads.size(); i++) {
                    try {
                        float total = 0;
                        for (DataPoint point : reads.get(i).getResult().getDataPoints()) {
                            total += fields[i] == FitnessInfo.KEY_STEPS || fields[i] == FitnessInfo.KEY_TIME
                                    ? point.getValue(fields[i]).asInt() : point.getValue(fields[i]).asFloat();
                        }
                        if (fields[i] == FitnessInfo.KEY_TIME) {
                            total = TimeUnit.MINUTES.toMillis((long) total);
                        }
                        fitnessInfo.getContent().put(fields[i].getName(), (long) total);
                    } catch (Exception e) {
                        fitnessInfo.setRequestError(e);
                    }
                }
                fitnessInfo.markUpdateTime();
                onDone.run();
            }
        });
    }

    /**
     * One dialog for the whole app; a new one replaces the one showing. Safe from any thread.
     */
    public static void showProgressDialog(final Context context, final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setMessage(message);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }

    public static void hideProgressDialog() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });
    }

    private static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // its window is gone with its activity
                e.printStackTrace();
            }
            mProgressDialog = null;
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Renders the <ul>/<li> lists that Html.fromHtml leaves to the tag handler as bullet lines.
     */
    public static class UlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("ul") && !opening) {
                output.append("\n");
            } else if (tag.equalsIgnoreCase("li") && opening) {
                output.append("\n\u2022 ");
            }
        }
    }

    /**
     * A QR code of the text, black on white.
     */
    public static Bitmap textToImage(String text, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * The point of a "lat/lng/radius" value; null for any other text.
     */
    public static LatLng geoZoneStrToPoint(String geoZone) {
        String[] parts = geoZone.split("/");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The map zoom at which the given distance spans the given number of pixels: the world is 256
     * pixels wide at zoom 0 and twice as wide at each step.
     */
    public static float calculateZoomLevel(int screenPx, float meters) {
        double equatorLength = 40075004;
        return (float) (Math.log(equatorLength * screenPx / (256 * meters)) / Math.log(2));
    }

    /**
     * A task that may throw; see runAsyncHandleException.
     */
    public interface IExceptionRunnable {
        void run() throws Exception;
    }

    public static void runAsync(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    /**
     * Runs off the UI thread; an exception is recorded instead of ending the app.
     */
    public static void runAsyncHandleException(IExceptionRunnable runnable) {
        runAsync(recordingExceptions(runnable));
    }

    /**
     * Posts to the UI thread; an exception is recorded instead of ending the app.
     */
    public static void runAsyncInUiHandleException(Context context, Runnable runnable) {
        new Handler(context.getMainLooper()).post(recordingExceptions(runnable::run));
    }

    private static Runnable recordingExceptions(final IExceptionRunnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    recordException(e);
                }
            }
        };
    }

    public static int arrayIndexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static <T> int arrayIndexOf(T[] array, T value) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The host of a URL or of a bare "site/path"; null when there is none.
     */
    public static String extractHost(String url) {
        String withScheme = url.contains("://") ? url : "http://" + url;
        return Uri.parse(withScheme).getHost();
    }
}
