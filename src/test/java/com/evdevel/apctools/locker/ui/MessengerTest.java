package com.evdevel.apctools.locker.ui;

import static com.evdevel.apctools.AppDriver.find;
import static com.evdevel.apctools.AppDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.gcm.TwoDevices;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.lock.ChatService;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.github.bassaer.chatmessageview.views.ChatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The messenger between the parent's device (the app, mode 2, "mom") and its client "kid" (TwoDevices), joined by
 * the database stand-in and the push relay.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    private final TwoDevices devices = new TwoDevices();
    private final MyApplication app = devices.app;
    private MainLockActivity main;
    private TwoDevices.ClientDevice kid;
    private PrefUtils kidLocal;
    /** The client "kid" as the parent's device keeps it. */
    private PrefUtils kidPrefs;

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        AppDriver.waitUntil(done, 10000);
    }

    /** The parent signs in on the main screen; the kid's device joins the account; both have their push tokens. */
    private void parentAndClient() throws InterruptedException {
        main = devices.signInParent();
        kid = devices.registerClient(app.getLocalPrefUtils().getUserId());
        kidLocal = new PrefUtils(kid, "default");
        kidPrefs = new PrefUtils(app, "kid");
        kidPrefs.put(R.string.pref_local_key_gcm_token, kidLocal.getGcmToken());
        kidPrefs.apply();
    }

    private static ChatView chatOf(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.chat_view);
    }

    private static void typeAndSend(ChatView chat, String text) {
        find(chat, EditText.class).setText(text);
        ArrayList<View> send = new ArrayList<>();
        chat.findViewsWithText(send, "Send", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        send.get(0).performClick();
    }

    /** The bubbles of the chat, each row as the texts it shows (day, status mark, time, message). */
    private static List<List<TextView>> rows(ChatView chat) {
        ListView list = find(chat, ListView.class);
        List<List<TextView>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }

    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static TextView withText(List<TextView> row, String text) {
        for (TextView view : row) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    private String storedMessage(PrefUtils prefs) {
        assertEquals(1, prefs.getMessageStorage().getAll().size());
        return (String) prefs.getMessageStorage().getAll().values().iterator().next();
    }

    @Test
    public void aMessageTypedInTheMessengerIsStoredShownAsSentAndConfirmed() throws Exception {
        parentAndClient();
        app.setPrefUtils(kidPrefs);
        ChatView chat = chatOf(Robolectric.buildActivity(DedicatedMessengerActivity.class).setup().get());

        typeAndSend(chat, "Dinner at six");
        assertEquals(">:Dinner at six", storedMessage(kidPrefs));
        assertEquals(1, rows(chat).size());
        assertTrue(withText(rows(chat).get(0), "Dinner at six") != null && withText(rows(chat).get(0), "\u2713") != null);
        assertEquals("", find(chat, EditText.class).getText().toString());

        PrefUtils momOnKid = new PrefUtils(kid, "mom");
        waitUntil(() -> momOnKid.getMessageStorage().getAll().size() == 1);
        assertEquals("<:Dinner at six", storedMessage(momOnKid));
        // the kid's device confirms it: the chat shows it delivered
        waitUntil(() -> withText(rows(chat).get(0), "\u2713\u2713") != null);
        assertEquals("d>:Dinner at six", storedMessage(kidPrefs));
    }

    @Test
    public void aFailedSendShowsAFailedBubbleThatResendsOnTap() throws Exception {
        parentAndClient();
        // the parent's device still has a token that the kid's device has dropped
        kidPrefs.put(R.string.pref_local_key_gcm_token, "dropped-token");
        kidPrefs.apply();
        app.setPrefUtils(kidPrefs);
        main.onNavigationElementSelected(8);
        ChatView chat = chatOf(main);

        typeAndSend(chat, "Homework done?");
        waitUntil(() -> storedMessage(kidPrefs).startsWith(">f"));
        assertEquals(">f:Homework done?", storedMessage(kidPrefs));
        assertEquals(1, rows(chat).size());
        TextView failed = withText(rows(chat).get(0), "!");

        // the kid's current token is known again: a tap on the failed mark sends the message anew
        kidPrefs.put(R.string.pref_local_key_gcm_token, kidLocal.getGcmToken());
        kidPrefs.apply();
        failed.performClick();
        PrefUtils momOnKid = new PrefUtils(kid, "mom");
        waitUntil(() -> momOnKid.getMessageStorage().getAll().size() == 1 && !storedMessage(kidPrefs).contains("f"));
        assertEquals("<:Homework done?", storedMessage(momOnKid));
        assertTrue(storedMessage(kidPrefs).matches("d?>:Homework done\\?"));
        assertEquals(1, rows(chat).size());
        assertNull(withText(rows(chat).get(0), "!"));
    }

    @Test
    public void aReceivedMessageRaisesTheChatNotificationThatOpensTheChat() throws Exception {
        parentAndClient();
        // the kid's app sends to its parent
        Utils.executeMessageSendRequest(kid, app.getLocalPrefUtils().getGcmToken(),
                ChatModel.createMessageData(kid, "Can I play?", "kid", System.currentTimeMillis(), "", false), kidLocal, null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitUntil(() -> shadowOf(notifications).getNotification("kid".hashCode()) != null);
        Notification notification = shadowOf(notifications).getNotification("kid".hashCode());
        assertEquals(ChatModel.CHAT_CHANNEL_ID, notification.getChannelId());
        assertEquals(app.getString(R.string.chat_message_from) + " kid", shadowOf(notification).getContentTitle());
        assertEquals("Can I play?", shadowOf(notification).getContentText());

        // Android 12 and later take only a PendingIntent that says whether it is mutable
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // a later chat notification of another profile leaves this one's chat as it was
        ChatModel.newMessageNotification(app, "mom", "mom", "Hi", "mom".hashCode());
        notification.contentIntent.send();
        Robolectric.buildService(ChatService.class, devices.takeStarted(ChatService.class, null)).create().startCommand(0, 1);
        // a parent's device opens the messenger as a screen
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NoLauncherDedicatedMessengerActivity.class.getName(), opened.getComponent().getClassName());
        ChatView chat = chatOf(Robolectric.buildActivity(NoLauncherDedicatedMessengerActivity.class, opened).setup().get());
        assertEquals(1, rows(chat).size());
        assertTrue(withText(rows(chat).get(0), "Can I play?") != null && withText(rows(chat).get(0), "kid") != null);
        // the chat read, its notification goes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(notifications).getNotification("kid".hashCode()));
    }

    @Test
    public void aNaggingMessageShowsTheChatOverOtherAppsUntilBackOrHomeHidesIt() {
        // this device is a client; its parent "mom" sent a message that nags until it is answered
        PrefUtils local = app.getLocalPrefUtils();
        local.put(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_CLIENT);
        local.apply();
        ShadowSettings.setCanDrawOverlays(true);
        new PrefUtils(app, "mom").addMessage("1000", "Call me", false, false, "n");
        ChatService.showNag(app, "mom");
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class,
                devices.takeStarted(ChatService.class, null)).create().startCommand(0, 1);
        idle();

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        assertEquals(1, windows.getViews().size());
        View overlay = windows.getViews().get(0);
        ChatView chat = overlay.findViewById(R.id.chat_view);
        assertTrue(withText(rows(chat).get(0), "Call me") != null);
        List<TextView> texts = new ArrayList<>();
        collect(chat, texts);
        assertTrue(withText(texts, "Please answer this message.").isShown());

        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        service.withIntent(devices.takeStarted(ChatService.class, null)).startCommand(0, 2);
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // shown again, the Home key hides it too
        ChatService.show(app, "mom");
        service.withIntent(devices.takeStarted(ChatService.class, null)).startCommand(0, 3);
        assertEquals(1, windows.getViews().size());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        service.withIntent(devices.takeStarted(ChatService.class, null)).startCommand(0, 4);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void theClientsOwnMessengerIsItsChatWithItsMasterWhoseNagBringsItUp() throws Exception {
        // the other way round here: this app is the client "kid", whose master (as picking it registers) is the
        // parent "mom", another device
        TwoDevices.ClientDevice mom = new TwoDevices.ClientDevice(app);
        PrefUtils momLocal = new PrefUtils(mom, "default");
        PrefUtils local = app.getLocalPrefUtils();
        for (PrefUtils device : new PrefUtils[]{momLocal, local}) {
            device.put(R.string.pref_key_user_id, "family");
            device.setCurrentClientName(device == local ? "kid" : "mom");
            device.apply();
        }
        local.put(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_CLIENT);
        local.put(R.string.pref_key_master_name, "mom");
        local.apply();
        AppLockService.checkGcmToken(app, local, true);
        AppLockService.checkGcmToken(mom, momLocal, true);
        waitUntil(() -> !local.getGcmToken().isEmpty() && !momLocal.getGcmToken().isEmpty());

        // mom writes; the kid's messenger (its launcher entry) shows it, and the answer there reaches mom's copy
        Utils.executeMessageSendRequest(mom, local.getGcmToken(), ChatModel.createMessageData(mom, "Dinner at six",
                "mom", System.currentTimeMillis(), "", false), momLocal, null);
        PrefUtils momOnKid = new PrefUtils(app, "mom");
        waitUntil(() -> momOnKid.getMessageStorage().getAll().size() == 1);
        ChatView chat = chatOf(Robolectric.buildActivity(DedicatedMessengerActivity.class).setup().get());
        assertTrue(withText(rows(chat).get(0), "Dinner at six") != null);
        typeAndSend(chat, "Coming");
        PrefUtils kidOnMom = new PrefUtils(mom, "kid");
        waitUntil(() -> kidOnMom.getMessageStorage().getAll().size() == 1
                && momOnKid.getMessageStorage().getAll().containsValue("d>:Coming"));
        assertEquals("<:Coming", storedMessage(kidOnMom));
        assertTrue(momOnKid.getMessageStorage().getAll().containsValue("d>:Coming"));

        // mom's nagging message: the lock engine brings the chat up over the app in front
        Utils.executeMessageSendRequest(mom, local.getGcmToken(), ChatModel.createMessageData(mom, "Call me",
                "mom", System.currentTimeMillis(), "n", false), momLocal, null);
        waitUntil(() -> momOnKid.getMessageStorage().getAll().size() == 3);
        while (shadowOf(app).getNextStartedService() != null) {
            // the starts that the message itself asked for
        }
        AppLockService.start(app);
        ServiceController<AppLockService> engine = Robolectric.buildService(AppLockService.class,
                devices.takeStarted(AppLockService.class, null)).create().startCommand(0, 1);
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent("com.game", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent nag = devices.takeStarted(ChatService.class, null);
        assertEquals(ChatService.ACTION_START_NAG, nag.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildService(ChatService.class, nag).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(withText(rows(windows.getViews().get(0).findViewById(R.id.chat_view)).get(2), "Call me") != null);
        // the lock engine's notification opens that chat too
        assertEquals("mom", shadowOf(shadowOf(engine.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getStringExtra("pref"));
    }
}
