package com.evdevel.apctools.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.ChatService;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.util.MapBuilder;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.evdevel.apctools.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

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
