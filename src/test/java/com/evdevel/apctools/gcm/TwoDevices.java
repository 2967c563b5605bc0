package com.evdevel.apctools.gcm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.evdevel.apctools.AppDriver;
import com.evdevel.apctools.Constants;
import com.evdevel.apctools.R;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.lock.AppLockService;
import com.evdevel.apctools.locker.ui.MainLockActivity;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.firebase.database.LocalStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Two devices in one test, shared by the tests of push requests: the app itself is the parent (mode 2), a
 * ClientDevice the client (mode 1), joined by the database stand-in and the push relay (on a free port).
 */
public class TwoDevices extends AppDriver {

    /** Another device of the same app in this process: its own preferences, so its own token and state. */
    public static class ClientDevice extends ContextWrapper {
        public ClientDevice(Context base) {
            super(base);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("client-device." + name, mode);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }
    }

    public TwoDevices() {
        if (System.getProperty(GcmServerSideSender.SEND_URL_PROPERTY) == null) {
            try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                System.setProperty(GcmServerSideSender.SEND_URL_PROPERTY,
                        "http://127.0.0.1:" + free.getLocalPort() + "/fcm/send");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Signs up, confirms and signs in on the main screen; this device is the parent "mom" with its push token. */
    public MainLockActivity signInParent() throws InterruptedException {
        startSignedIn();
        PrefUtils local = app.getLocalPrefUtils();
        local.put(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_REMOTE);
        local.setCurrentClientName("mom");
        local.apply();
        AppLockService.checkGcmToken(app, local, true);
        waitUntil(() -> !local.getGcmToken().isEmpty(), 5000);
        return activity;
    }

    /** The client "kid" of account uid, registered as the setup wizard does; it publishes its push token. */
    public ClientDevice registerClient(final String uid) throws InterruptedException {
        ClientDevice kid = new ClientDevice(app);
        PrefUtils prefs = new PrefUtils(kid, "default");
        prefs.put(R.string.pref_local_key_operating_mode, Constants.OPERATING_MODE_CLIENT);
        prefs.put(R.string.pref_key_user_id, uid);
        prefs.setCurrentClientName("kid");
        prefs.apply();
        Utils.getFirebaseDatabase(kid).getReference().child("users/" + uid + "/devices/kid/id").setValue("kid-guid");
        AppLockService.checkGcmToken(kid, prefs, false);
        waitUntil(() -> LocalStore.apply(root -> {
            JsonElement node = root;
            for (String name : ("users/" + uid + "/devices/kid/ptoken").split("/")) {
                node = node instanceof JsonObject ? ((JsonObject) node).get(name) : null;
            }
            return node != null;
        }), 5000);
        return kid;
    }
}
