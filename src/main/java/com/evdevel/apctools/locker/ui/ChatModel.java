/*
 * Drives one chat conversation shown in a ChatView. Messages live in the remote PrefUtils message
 * storage, keyed by their millisecond timestamp, with values made of flags, a colon, then the
 * text. In the flags, '<' marks incoming, '>' outgoing, 'f' failed and 'd' delivered. onCreateView
 * must run before the other instance methods, because it builds the view and both users. A send
 * stores and shows the bubble first, then pushes the data through Utils.executeMessageSendRequest
 * and redraws it as failed on error. A local broadcast either appends one stored message or
 * triggers loadMessages, which draws only keys not yet in mMsgSortedCache; static helpers build
 * channels, notifications, payloads and delivery confirmations.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.bassaer.chatmessageview.models.Message;
import com.github.bassaer.chatmessageview.models.User;
import com.github.bassaer.chatmessageview.views.ChatView;
import com.github.bassaer.chatmessageview.views.MessageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.gcm.ResponseProgressListener;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.ChatService;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class ChatModel implements View.OnKeyListener {
	/**
	 * Flags are single characters stored before the colon of a persisted entry, so one entry can
	 * carry several, e.g. "d<:hi" once delivery is confirmed on "<:hi".
	 */
	public static final char MESSAGE_FLAG_DELIVERED = 'd'; // Message delivery has been confirmed
	public static final char MESSAGE_FLAG_OPEN_MSGR = 'o'; // Message is set as high priority and forces the messenger open.
	public static final char MESSAGE_FLAG_NAG = 'n'; // Message sets the NAG policy.
	public static final char MESSAGE_FLAG_POLICY = 'p';
	public static final String MESSAGE_DATA_KEY_POLICY = "mdkp";
	@SuppressWarnings("HardCodedStringLiteral")
	private static String channelName = "MXS-E Channel Name";
	public static String FOREGROUND_CHANNEL_ID = "channel-01";
	public static String CHAT_CHANNEL_ID = "chat-channel";
	/**
	 * Process-wide cache of the two channels created on Android O and later;
	 * resetStaticChanelCache clears it so the next request rebuilds them.
	 */
	private static NotificationChannel mForegroundChannel = null, mChatChannel = null;
	static final String TAG = "ChatModel";
	private Context mContext;
	private boolean mSuspend;
	private boolean mShowExtras;
	private boolean mNagMode;
    private User me;
    private User you;
    private PrefUtils mRemotePrefUtils;
    private PrefUtils mLocalPrefUtils;
    private ChatView mChatView;
    /**
     * Lock shared by the broadcast receiver, the send button and asyncMessageUpdate, so cache
     * changes and bubble appends do not interleave.
     */
    private Object mUpdateSyncObj = new Object();
    /**
     * Main-looper handler used only for the delayed notification cancel in loadMessages.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mNotificationCleaner = new Runnable() {
        @Override
        public void run() {
            cancelNotification();
        }
    };
    /**
     * Timestamps of messages already drawn, newest first; loadMessages draws only keys missing
     * from it and then replaces it with every key in storage.
     */
    private TreeSet<Long> mMsgSortedCache = new TreeSet<>(Collections.reverseOrder());
    private Toast mLockedToast;
    /**
     * Handles MSG_CHAT_MSG broadcasts, ignoring them unless the client extra equals the remote
     * current client name. With an id extra only that stored message is appended; without one the
     * whole storage is rescanned.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();

            if(data.containsKey("client")){
                String client = data.getString("client");
                boolean amIMessage = mRemotePrefUtils.getCurrentClientName().equals(client);     //It's a message for me
                if(amIMessage){
                    if(data.containsKey("id")){
                        String key = data.getString("id");
                        String persistedMessage = mRemotePrefUtils.getMessageStorage().getString(key,"");
                        // An id whose entry is no longer in storage yields the empty default and
                        // is skipped.
                        if(!persistedMessage.isEmpty()) {
                            synchronized (mUpdateSyncObj) {
                                // Recording the key first keeps the next loadMessages from drawing
                                // this message a second time.
                                mMsgSortedCache.add(Long.valueOf(key));
                                addPersistedMessageToView(Long.valueOf(key), persistedMessage);
                            }
                        }
                    }else {
                        asyncMessageUpdate();
                    }
                }
            }
        }
    };
	
	/**
	 * Extras are enabled only when the remote master name is non-empty and equals the local client
	 * name: master "A" with local client "A" enables them, and an empty master never does. The
	 * receiver registered here stays registered until onDestroy.
	 */
	public  ChatModel(Context context, PrefUtils remotePrefUtils){
		this.mContext = context;
		String client;	//store the current client name
		this.mRemotePrefUtils = remotePrefUtils;
		mLocalPrefUtils = new PrefUtils(mContext, "default");
        String master = remotePrefUtils.getString(R.string.pref_key_master_name, "");
        boolean isMaster = !master.isEmpty();
		client = mLocalPrefUtils.getCurrentClientName();
		isMaster &= master.equals(client);	//show extras only if a master is set and it is this client.
		mShowExtras = isMaster;
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver,
                new IntentFilter("MSG_CHAT_MSG"));
	}
	/**
	 * Applies fixed colors, send icon and margins once the view is inflated.
	 */
	private static void configureChatView(final ChatView chatView, Context context) {
		chatView.setRightBubbleColor(ContextCompat.getColor(context,  R.color.green500));
		chatView.setLeftBubbleColor(Color.WHITE);
		chatView.setBackgroundColor(ContextCompat.getColor(context,  R.color.blueGray500));
		chatView.setSendButtonColor(ContextCompat.getColor(context,  R.color.cyan900));
		chatView.setSendIcon(R.drawable.ic_action_send);
		chatView.setRightMessageTextColor(Color.WHITE);
		chatView.setLeftMessageTextColor(Color.BLACK);
		chatView.setUsernameTextColor(Color.WHITE);
		chatView.setSendTimeTextColor(Color.WHITE);
		chatView.setDateSeparatorColor(Color.WHITE);
		chatView.setMessageMarginTop(5);
		chatView.setMessageMarginBottom(5);
	}
    /**
     * While suspended, loadMessages returns at once; the visibility listener sets and clears this.
     */
    private void setSuspend(boolean b) {
        mSuspend = b;
    }
    /**
     * Pairs with the receiver registration in the constructor.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }
    /**
     * Uses mChatView, so it is only valid after onCreateView.
     */
    public void setNagMode(boolean b) {
        mNagMode = b;
        mChatView.setNagWarningEnabled(b);
    }
    /**
     * Prepends the delivered flag to the stored entry unless a 'd' already sits before the colon,
     * then broadcasts the client and id so an open chat appends it. Example: "<:hold dear" has its
     * 'd' at index 5, past the colon at 1, so it becomes "d<:hold dear"; a second call finds 'd'
     * at 0 and does nothing.
     */
    public static void confirmMessageDelivered(Context context, String messageId, PrefUtils remotePrefUtils) {
        if(!remotePrefUtils.getMessageStorage().contains(messageId))
            return; //no message left to confirm.
        String msg = remotePrefUtils.getMessageStorage().getString(messageId, ":");     //Read the status flags before ':'
        int mTagIndex = msg.indexOf(':');
        int mDeliveredIndex = msg.indexOf(ChatModel.MESSAGE_FLAG_DELIVERED);
        if(mDeliveredIndex == -1 || mDeliveredIndex >mTagIndex){
            SharedPreferences.Editor editor = remotePrefUtils.getMessageStorageEditor();
            // Prepending keeps the colon as the flags/text separator, since flags are searched
            // only before it.
            editor.putString(messageId, ChatModel.MESSAGE_FLAG_DELIVERED+msg);
            editor.apply();
            Bundle data = new Bundle();
            data.putString("client", remotePrefUtils.getCurrentClientName());
            data.putString("id", messageId);
            //notify so the ui refreshes
            Utils.notifyChatMessage(context, data);
        }
    }


    public static NotificationChannel getNotificationChannel(Context context) {
        return getNotificationChannel(context, false);
    }
    /**
     * Returns null below Android O. Otherwise it returns the cached chat (high importance) or
     * foreground (low importance) channel. On first use it creates and registers that channel,
     * named by the neutral naming preference.
     */
    public static NotificationChannel getNotificationChannel(Context context, boolean isMessenger) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel answer = isMessenger?mChatChannel:mForegroundChannel;
        if(answer != null) {
            FirebaseCrashlytics.getInstance().log("ChatModelgetNotificationChannel0=" + answer.getId());
            return answer;
        }
        PrefUtils settings = new PrefUtils(context, "default");
        boolean neutralAppName = settings.getBoolean(R.string.pref_key_useNeutralNaming, false);
        channelName =  neutralAppName? context.getString(R.string.neutral_application_name) : context.getString(R.string.application_name);
        if(isMessenger) {
            answer = new NotificationChannel(CHAT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChatChannel = answer;
        }else {
            answer = new NotificationChannel(FOREGROUND_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            mForegroundChannel = answer;
            // The pattern holds only a zero delay and no vibrate segment.
            answer.setVibrationPattern(new long[] {0});
            answer.enableVibration(true);
            answer.enableLights(false);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(answer);
        FirebaseCrashlytics.getInstance().log("ChatModelgetNotificationChannel1=" + answer.getId());
        return answer;
    }
    /**
     * The next getNotificationChannel call creates both channels again with the current name
     * setting.
     */
    public static void resetStaticChanelCache() {
        mForegroundChannel = mChatChannel = null;
    }

    /**
     * Posts an ongoing, non-auto-cancel notification on the chat channel. Tapping it starts
     * ChatService with ACTION_START and the pref name, and it stays until cancelNotification runs
     * with the same id.
     */
    public static void newMessageNotification(Context context,String prefname, String newMessage, String messageText, int notificationId) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FirebaseCrashlytics.getInstance().log("ChatModelnewMessageNotification=");
            // Makes sure the chat channel exists before the builder refers to CHAT_CHANNEL_ID.
            getNotificationChannel(context, true);
        }
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(ChatService.ACTION_START);
        intent.putExtra("pref", prefname);

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and "pref" extra.
        PendingIntent pi = PendingIntent.getService(context,
                notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Instantiate a Builder object.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.chat_message_from) +" "+ newMessage)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageText))
                .setContentText(messageText);
        builder.setContentIntent(pi);
        mNotificationManager.notify(notificationId, builder.build());
    }
    public static void cancelNotification(Context context, int notificationId) {
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }
    /**
     * Uses the hash of the remote pref file name as the id, so it clears only notifications that
     * were posted with that hash as notificationId.
     */
    public void cancelNotification() {
        int notificationId = mRemotePrefUtils.getPrefFileName().hashCode();
        ChatModel.cancelNotification(mContext, notificationId);
    }
    /**
     * Sends a message again under its original timestamp, keeping only its 'o' and 'n' option
     * flags. Failure adds a failed bubble and a toast; success adds a plain outgoing bubble and
     * stores the text again under the same timestamp key.
     */
    private void resendMessage(Message resendMsg) {
        String gcmToken = mRemotePrefUtils.getGcmToken();
        if(gcmToken == null || gcmToken.length() == 0){
            showToast(mContext.getString(R.string.messenger_cant_sendmsg_lbl));
            return;
        }
        final long time = resendMsg.getCreatedAt().getTimeInMillis();
        final String sentMsgText = resendMsg.getMessageText();
        final String extraFlags = extractOutgoingStatusFlags(resendMsg.getExtraFlags());
        HashMap<String, Object> data = ChatModel.createMessageData(mContext, sentMsgText,
                mLocalPrefUtils.getCurrentClientName(), time, extraFlags, false);
        Utils.executeMessageSendRequest(mContext, gcmToken, data, mLocalPrefUtils, new ResponseProgressListener(){
            @Override
            public void setResponseErr(String responseErr) {
                super.setResponseErr(responseErr);
                addPersistedMessageToView(time, ">f" + extraFlags + ":" + sentMsgText);
                showToast(mContext.getString(R.string.msg_sent_failed_lbl));
            }
            @Override
            public void onComplete() {
                // Errors were already handled in setResponseErr, so completion after an error
                // stops here without a second bubble.
                if(getResponceErr() != null)
                    return;
                addPersistedMessageToView(time, ">:" + sentMsgText);
                mRemotePrefUtils.addMessage(""+time, sentMsgText, true, false, "");

                super.onComplete();
            }
        });
    }
	/**
	 * Inflates the messenger layout and creates the local user (id 0) and the remote user (id 1).
	 * The remote user is named by the pim name preference, else the remote client name, else the
	 * undefined label. Then it wires the touch, send and visibility listeners.
	 */
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final boolean attachToRoot) {
		View view = inflater.inflate(R.layout.messenger_layout, container, attachToRoot);
        Bitmap myIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.face_2);
        String name = mContext.getString(R.string.you_lbl);

        Bitmap yourIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.face_1);
        String remoteName = mRemotePrefUtils.getCurrentClientName();
        //Name can be overriden
        String overrideName = mRemotePrefUtils.getString(R.string.pref_key_pim_name, "");
        remoteName = overrideName.isEmpty() ? remoteName : overrideName;
        remoteName = remoteName == null ? mContext.getString(R.string.undefined_lbl) : remoteName;

        me = new User(0, name, myIcon);
        you = new User(1, remoteName, yourIcon);
        mChatView = view.findViewById(R.id.chat_view);
        mChatView.setExtrasEnabled(mShowExtras);
        mChatView.setOnKeyListener(this);
        // A touched bubble with a non-null error was drawn as failed and is retried; a long touch
        // resends any message under its original timestamp.
        mChatView.setOnErrorMessageTouchListener(new MessageView.OnErrorMessageTouchListener() {
            @Override
            public void onMessageTouch(final Message msg) {     //Retry sending message for failed status icon
                if(msg.getError() != null){
                    resendMessage(msg);
                }else {     //If do not have delivered flag
                    if(msg.getExtraFlags().indexOf(ChatModel.MESSAGE_FLAG_DELIVERED)==-1)
                        showToast(mContext.getString(R.string.message_sent_no_confirmation));
                }
            }

            @Override
            public void onMessageLongTouch(final Message msg) { //For resending
                resendMessage(msg);
            }
        });
		configureChatView(mChatView, mContext);

        mChatView.setOnClickSendButtonListener(new View.OnClickListener() {
        	@Override
        	public void onClick(final View view) {
        		// Input is trimmed and capped at 1000 characters: 1200 characters send only the
        		// first 1000, and whitespace-only input sends nothing.
        		String text = mChatView.getInputText();
                text = text.trim();
        		if(text.length() == 0) return;

        		if(text.length() > 1000)
        		    text = text.substring(0, 1000);

                if(mNagMode){   //disable nag mode and stop messenger service.
                    setNagMode(false);
                    AppLockService.stopMessengerNag(mContext);
                }
        		String gcmToken = mRemotePrefUtils.getGcmToken();

				if(gcmToken == null || gcmToken.length() == 0){
					showToast(mContext.getString(R.string.messenger_cant_sendmsg_lbl));
					return;
        		}
				// Epoch milliseconds do not depend on the calendar's zone; this value becomes both
				// the storage key and the message id.
				long time = Calendar.getInstance(TimeZone.getTimeZone("GMC")).getTimeInMillis();
                String extraFlags = getExtraFlags();
                final String sentMsgText = text;
                synchronized (mUpdateSyncObj) { //Synchronised message posting
                    // Storing, caching and drawing under the lock keeps a concurrent loadMessages
                    // from drawing the same key again.
                    mRemotePrefUtils.addMessage(""+time, sentMsgText, true, false, extraFlags);
                    mMsgSortedCache.add(time);
                    addPersistedMessageToView(time, ">:" + sentMsgText);
                }
        		// The input is cleared only after the message is stored and shown.
        		mChatView.setInputText("");
                HashMap<String, Object> msg = ChatModel.createMessageData(mContext, sentMsgText,
                        mLocalPrefUtils.getCurrentClientName(), time, extraFlags, false);
        		// Only failure is handled here: the bubble is drawn again with 'f' in its flags,
        		// and the stored entry is rewritten with the fourth argument true.
        		Utils.executeMessageSendRequest(mContext, gcmToken, msg, mLocalPrefUtils, new ResponseProgressListener(){
					@Override
					public void setResponseErr(String responseErr) {
						super.setResponseErr(responseErr);
						addPersistedMessageToView(time, ">f"+extraFlags+":"+sentMsgText);
						mRemotePrefUtils.addMessage(""+time, sentMsgText, true, true, extraFlags);
						showToast(mContext.getString(R.string.msg_sent_failed_lbl));
					} 
        		});
        	}

        });
        // Becoming visible resumes and reloads storage; invisible or gone suspends, so full
        // reloads are skipped until the chat shows again.
        mChatView.setVisibilityChangedListener(new ChatView.VisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                switch (visibility) {
                    case View.VISIBLE :
                        setSuspend(false);
                        asyncMessageUpdate();
                        break;
                    case View.INVISIBLE:
                    case View.GONE:
                        setSuspend(true);
                }

            }
        });
		return view;
	}
	/**
	 * Builds the option flags from the two checkboxes: with both checked the result is "on", with
	 * neither it is empty.
	 */
	private String getExtraFlags() {
	    StringBuffer answer = new StringBuffer();
        if(mChatView.isForceMessengerOpenChecked())
            answer.append(MESSAGE_FLAG_OPEN_MSGR);
        if(mChatView.isNagChecked())
            answer.append(MESSAGE_FLAG_NAG);
        return answer.toString();
    }
	/**
	 * Builds the push payload, with keys taken from string resources. The time entry is messageId
	 * plus one, e.g. 1700 gives "1701", since the long sum happens before string concatenation.
	 * Policy messages also carry the current time under the received-time key.
	 */
	public static HashMap<String, Object> createMessageData(Context context, String messageText, String clientName, long messageId, String extraFlags, boolean isPolicyMessage) {
		HashMap<String, Object> data = new NoOverrideHashmap<>();
		data.put(context.getString(R.string.push_data_key_msg), messageText);
		data.put(context.getString(R.string.push_data_key_msg_time), messageId+1+"");
        data.put(context.getString(R.string.push_data_key_msg_sender), clientName);
		data.put(context.getString(R.string.push_data_key_msg_flags), extraFlags);
		if(isPolicyMessage){
            long finalizeTime = Calendar.getInstance(TimeZone.getTimeZone("GMC")).getTimeInMillis();
            data.put(context.getString(R.string.push_data_key_msg_received_time), finalizeTime+"");
        }
		return data;
	}

	/**
	 * Defers loadMessages to the looper of the calling thread, which must have one, and runs it
	 * under mUpdateSyncObj.
	 */
	public void asyncMessageUpdate() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
                synchronized (mUpdateSyncObj) {
                    loadMessages();
                }
			}
		}, 0);
	}

	/**
	 * Every stored key that parses as a long goes into sortedSet, and keys absent from
	 * mMsgSortedCache are drawn. Example: keys "100", "200" and "x" with cache {100} draw only 200
	 * and leave the cache as {200, 100}; the catch skips "x".
	 */
	private void loadMessages() {
	    if(mSuspend)
	        return;
	    // Each reload pushes the cancel two seconds further out, so a burst of reloads clears the
	    // chat notification once, two seconds after the last.
	    mHandler.removeCallbacks(mNotificationCleaner);
	    mHandler.postDelayed(mNotificationCleaner, 2000);
        SharedPreferences messageStorage = mRemotePrefUtils.getMessageStorage();
        Set<String> messages = messageStorage.getAll().keySet();
        TreeSet<Long> sortedSet = new TreeSet<>(Collections.reverseOrder());
        TreeSet<Long> uncached = new TreeSet<>(Collections.reverseOrder());
        for (String key : messages) {
            try{
                Long msgTime = Long.valueOf(key);
                sortedSet.add(msgTime);
                if(!mMsgSortedCache.remove(msgTime))
                    uncached.add(msgTime);
            }catch (Exception e){/*ignore*/}
        }
        // uncached is newest first, and the list keeps that order.
        final ArrayList<Message> addLater = new ArrayList<>(uncached.size());
        for (long msgTime : uncached){
            String tmessage = messageStorage.getString(msgTime+"", null);
            addPersistedMessageToCollection(msgTime, tmessage, addLater);
        }
        mChatView.setPreSortedMessages(addLater, 20);
        mChatView.scrollToEnd();
        for (long removeMessage : mMsgSortedCache) {
        }
        // The new cache holds every stored key, so messages drawn now are not drawn again on the
        // next reload.
        mMsgSortedCache = sortedSet;
	}
	/**
	 * Parses one stored entry and appends it to the view.
	 */
	private Message addPersistedMessageToView(Long msgTime, String tmessage) {
        Message message = createMessageModelFromString(msgTime, tmessage, me, you);
        mChatView.send(message);
        return message;
    }
    /**
     * Parses a stored "flags:text" entry and returns null when the entry is null or has no colon.
     * Only the first colon splits, so the text may contain colons. '<' in the flags gives a left
     * bubble from you; anything else gives a right bubble from me, with a non-null error when 'f'
     * is present. Example: "<d:hi" becomes incoming "hi" with flags "<d".
     */
    public static Message createMessageModelFromString(Long timeStamp, String tmessage, User me, User you) {
        Message message;
        if(tmessage == null)
            return null;
        int index = tmessage.indexOf(":");
        if(index == -1)
            return null;
        String flags = tmessage.substring(0, index);
        boolean failedFlag = flags.indexOf('f')>=0;
        tmessage = tmessage.substring(index+1);
        // The stored millisecond value is kept; switching to the default zone only changes how its
        // fields are shown.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMC"));
        cal.setTimeInMillis(timeStamp);
        cal.setTimeZone(TimeZone.getDefault());
        if(flags.indexOf('<')!= -1){
            message = new Message.Builder()
                    .setUser(you)
                    .setRightMessage(false)
                    .setCreatedAt(cal)
                    .setMessageText(tmessage)
                    .hideIcon(true)
                    .setExtraFlags(flags)
                    .build();
        } else {
            message = new Message.Builder()
                    .setUser(me)
                    .setRightMessage(true)
                    .setCreatedAt(cal)
                    .setMessageText(tmessage)
                    .hideIcon(true)
                    .setError(failedFlag?"":null)
                    .setExtraFlags(flags)
                    .build();
        }
        return message;
    }
    /**
     * Keeps only the option flags, always 'o' before 'n': "n>fo" gives "on", and status flags such
     * as 'd' or 'f' are dropped.
     */
    private static String extractOutgoingStatusFlags(String extraFlags) {
        String answer = "";
        int index = extraFlags.indexOf(MESSAGE_FLAG_OPEN_MSGR);
        if( index != -1)
            answer += MESSAGE_FLAG_OPEN_MSGR;
        index = extraFlags.indexOf(MESSAGE_FLAG_NAG);
        if( index != -1)
            answer += MESSAGE_FLAG_NAG;
        return answer;
    }
	/**
	 * Same parsing as createMessageModelFromString, but the result goes into the collection, and
	 * null or colon-less entries are skipped.
	 */
	private void addPersistedMessageToCollection(Long mTime, String tmessage, Collection<Message> addCollection) {
		Message message;

		if(tmessage == null)
			return;
        int index = tmessage.indexOf(":");
        if(index == -1)
            return;
        String flags = tmessage.substring(0, index);
        tmessage = tmessage.substring(index+1);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMC"));
        cal.setTimeInMillis(mTime);
        cal.setTimeZone(TimeZone.getDefault());
        if(flags.indexOf('<')!= -1){
            message = new Message.Builder()
                    .setUser(you)
                    .setRightMessage(false)
                    .setCreatedAt(cal)
                    .setMessageText(tmessage)
                    .hideIcon(true)
                    .setExtraFlags(flags)
                    .build();
        }else {
            message = new Message.Builder()
                    .setUser(me)
                    .setRightMessage(true)
                    .setCreatedAt(cal)
                    .setMessageText(tmessage)
                    .hideIcon(true)
                    .setError(flags.indexOf('f') == -1 ? null : "")
                    .setExtraFlags(flags)
                    .build();
        }
		addCollection.add(message);
	}
    /**
     * Posts to the main looper so network callbacks can call it, and cancels the previous toast so
     * only the latest shows.
     */
    private void showToast(final String text) {
        final Context context = mContext;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mLockedToast != null)
                    mLockedToast.cancel();
                mLockedToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                mLockedToast.show();
            }
        });
    }

	/**
	 * Returns true for every key, so each key event delivered to this listener counts as handled.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
            System.out.println();
            break;
		}
		return true;
	}
}
