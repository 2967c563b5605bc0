package com.evdevel.apctools.gcm;

import static com.evdevel.apctools.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdevel.apctools.MyApplication;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.github.bassaer.chatmessageview.views.ChatView;
import com.google.firebase.database.LocalStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two devices in one test (TwoDevices): the app itself is the parent (mode 2), a ClientDevice the client (mode 1),
 * joined by the database stand-in and the push relay. A chat message sent and confirmed: MessengerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {

    private static final String PARTS_TYPE = "push_type_test_parts";

    /** Keeps what the request's reply brings. */
    private static class Waiter extends MessageWaitHandler {
        final List<String> parts = new ArrayList<>();
        boolean finished;
        boolean expired;

        Waiter(long waitMillis) {
            super(System.currentTimeMillis(), System.currentTimeMillis() + waitMillis);
        }

        @Override
        public void onMessageReceived(Bundle message) {
            parts.add(message.getString("part"));
        }

        @Override
        public void onHandlerFinished() {
            finished = true;
        }

        @Override
        public void onWaitExpired() {
            expired = true;
        }
    }

    private TwoDevices devices;
    private MyApplication app;

    @Before
    public void setUp() {
        devices = new TwoDevices();
        app = devices.app;
        GcmMessageHandler.REQUEST_ANSWERS.put(PARTS_TYPE, (context, request) -> Arrays.asList(part("a"), part("b"), part("c")));
    }

    @After
    public void tearDown() {
        GcmMessageHandler.REQUEST_ANSWERS.remove(PARTS_TYPE);
    }

    private static Map<String, Object> part(String value) {
        Map<String, Object> part = new HashMap<>();
        part.put("part", value);
        return part;
    }

    @Test
    public void theParentPicksItsClientFromTheClientListAndBecomesItsMaster() throws Exception {
        MainLockActivity activity = devices.signInParent();
        TwoDevices.ClientDevice kid = devices.registerClient(app.getLocalPrefUtils().getUserId());

        MainLockActivity.selectRemoteClient(activity, app, false);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ListView clients = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(1, clients.getAdapter().getCount());
        clients.getAdapter().getView(0, null, clients).findViewById(R.id.list_item_string).performClick();
        String kidToken = new PrefUtils(kid, "default").getGcmToken();
        waitUntil(() -> kidToken.equals(app.getPrefUtils().getGcmToken()), 5000);
        assertEquals("kid", app.getPrefUtils().getCurrentClientName());
        assertEquals(kidToken, app.getPrefUtils().getGcmToken());
        assertEquals("kid-guid", app.getPrefUtils().getCurrentClientGUID());
        // both ends know the parent as the client's master; the client's chat with it keeps the parent's token
        PrefUtils kidLocal = new PrefUtils(kid, "default");
        // the client keeps the parent's token, then names it master: the name is the last to come
        waitUntil(() -> "mom".equals(kidLocal.getString(R.string.pref_key_master_name, "")), 5000);
        assertEquals("mom", kidLocal.getString(R.string.pref_key_master_name, ""));
        assertEquals(app.getLocalPrefUtils().getGcmToken(), new PrefUtils(kid, "mom").getGcmToken());

        // so the master's chat offers the extras
        ChatModel chat = new ChatModel(activity, app.getPrefUtils());
        ViewGroup screen = activity.findViewById(android.R.id.content);
        ChatView chatView = chat.onCreateView(activity.getLayoutInflater(), screen, true).findViewById(R.id.chat_view);
        ArrayList<View> nag = new ArrayList<>();
        chatView.findViewsWithText(nag, "Nag until answered", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(nag.get(0).isShown());
    }

    @Test
    public void aResetTokenIsReplacedAndTheNewOnePublished() throws Exception {
        MainLockActivity activity = devices.signInParent();
        PrefUtils local = app.getLocalPrefUtils();
        String uid = local.getUserId();
        local.setCurrentClientGUID("mom-guid");
        local.apply();
        String oldToken = local.getGcmToken();
        Utils.resetPushToken(activity);
        waitUntil(() -> !oldToken.equals(local.getGcmToken()) && LocalStore.apply(
                root -> root.toString().contains("\"ptoken\":\"" + local.getGcmToken())), 5000);
        assertNotEquals(oldToken, local.getGcmToken());
        assertTrue(LocalStore.apply(root -> root.getAsJsonObject("users").getAsJsonObject(uid).getAsJsonObject("devices")
                .getAsJsonObject("mom").get("ptoken").getAsString().equals(local.getGcmToken())));
        assertEquals("NotRegistered", Utils.sendPushRequest(app, oldToken, PARTS_TYPE, new HashMap<>(), local, 1));
    }

    @Test
    public void aRequestThatNoDeviceAnswersExpires() throws Exception {
        devices.signInParent();
        // a device of another account gets the request and leaves it unanswered
        TwoDevices.ClientDevice stranger = devices.registerClient("another-account");
        Waiter waiter = new Waiter(1000);
        Utils.executeGcmRequest(app, app, new PrefUtils(stranger, "default").getGcmToken(), PARTS_TYPE,
                new HashMap<>(), app.getLocalPrefUtils(), waiter);
        waitUntil(() -> !waiter.parts.isEmpty(), 1500);
        assertFalse(waiter.expired);

        // the app looks for expired requests every 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(waiter.expired);
        assertEquals(0, waiter.parts.size());
        assertFalse(waiter.finished);
    }

    @Test
    public void aReplyInPartsReachesTheWaitingHandlerInOrder() throws Exception {
        devices.signInParent();
        TwoDevices.ClientDevice kid = devices.registerClient(app.getLocalPrefUtils().getUserId());
        Waiter waiter = new Waiter(10000);
        Utils.executeGcmRequest(app, app, new PrefUtils(kid, "default").getGcmToken(), PARTS_TYPE,
                new HashMap<>(), app.getLocalPrefUtils(), waiter);
        waitUntil(() -> waiter.finished, 10000);
        assertEquals(Arrays.asList("a", "b", "c"), waiter.parts);
        assertFalse(waiter.expired);
    }
}
