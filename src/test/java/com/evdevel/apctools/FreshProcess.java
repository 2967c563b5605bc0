package com.evdevel.apctools;

import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdevel.apctools.gcm.GcmServerSideSender;
import com.google.firebase.database.LocalStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * Robolectric runs all tests in one process. Before each test (META-INF/services names this to Robolectric), this
 * gives the app what a fresh process of it would start with: a new store for the Firebase stand-ins (the system
 * property apctools.store.file, a new file under target/) and no local broadcast receivers of the apps of earlier
 * tests. Once for all tests, it points the push relay at a free port of this machine, and sets a time zone in which
 * it is just past noon, so that no test depends on the hour it runs at (a window of an hour around now, or one that
 * ends at 23:59 today, never crosses midnight).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    static {
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", OffsetDateTime.now(ZoneOffset.UTC).getHour() - 12)));
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            System.setProperty(GcmServerSideSender.SEND_URL_PROPERTY, "http://127.0.0.1:" + free.getLocalPort() + "/fcm/send");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        try {
            System.setProperty(LocalStore.FILE_PROPERTY, File.createTempFile("store", ".json", new File("target")).getPath());
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // the clock of Android's classes (Robolectric's) starts in 1970: it shows now, as on a device
            ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
