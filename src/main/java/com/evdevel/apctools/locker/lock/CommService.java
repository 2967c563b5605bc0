/*
 * Runs as a sticky started service that forwards exceptions from other components to Firebase
 * Crashlytics, and offers a local binder that returns the service object.
 */
package com.evdevel.apctools.locker.lock;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.locker.util.PrefUtils;

public class CommService extends Service {


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only this action reports, and it needs an "exception" extra holding a serialized
        // Throwable.
        if (intent != null && "EXCEPTION_FOR_CRASHLYTICS".equals(intent.getAction())) {
            // User data is refreshed first; any failure is swallowed so the report still goes out.
            try {
                AppLockService.updateCrashlyticsUserData(new PrefUtils(this, "default"));
            } catch (Exception ignored) {

            }
            Throwable exception = (Throwable) intent.getSerializableExtra("exception");
            FirebaseCrashlytics.getInstance().recordException(exception);
            System.out.println("reporting exception from other service");
        }
        // START_STICKY lets the system recreate the service after a kill, possibly with a null
        // intent, which the check above tolerates.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return new LocalBinder();
    }


    /**
     * Hands back the service object directly, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public CommService getInstance() {
            return CommService.this;
        }
    }

}
