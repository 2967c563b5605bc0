package com.evdevel.apctools;

import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.cloudmessaging.PushRelay;
import com.google.firebase.database.LocalStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;

/**
 * Robolectric runs all tests (and the start, AppStart) in one process. Before each (META-INF/services names this to
 * Robolectric), this gives the app what a fresh process of it would start with, as on a device: a store of its own
 * for the Firebase stand-ins (the system property apctools.store.file, unless it is given: a new file in
 * target/stores), no local broadcast receivers or push listeners of the apps that ran before, and Android's clock
 * (Robolectric's, which starts in 1970) at now. Once, it sets a time zone in which it is just past noon, so that no
 * test depends on the hour it runs at: a window of an hour around now, or one that ends at 23:59 today, never
 * crosses midnight.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    private static final File STORES = new File("target", "stores");

    static {
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("Etc/GMT%+d", OffsetDateTime.now(ZoneOffset.UTC).getHour() - 12)));
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void onSetupApplicationState() {
        try {
            String store = System.getProperty(LocalStore.FILE_PROPERTY);
            if (store == null || STORES.equals(new File(store).getParentFile())) {
                STORES.mkdirs();
                System.setProperty(LocalStore.FILE_PROPERTY, File.createTempFile("store", ".json", STORES).getPath());
            }
            staticField(LocalBroadcastManager.class, "mInstance").set(null, null);
            // the push relay's listeners for the apps that ran before end, as with their process
            ((Map<?, ?>) staticField(PushRelay.class, "LISTENERS").get(null)).clear();
            // the clock of Android's classes (Robolectric's) starts in 1970: it shows now, as on a device
            ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
