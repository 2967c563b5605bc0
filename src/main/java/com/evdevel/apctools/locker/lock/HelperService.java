/*
 * Clears the messenger's foreground notification and its channel, then stops. removeNotification
 * starts it with a plain intent. onStartCommand enters the foreground briefly with that
 * notification, leaves the foreground removing it, and on Android O and later also cancels the
 * same id, deletes the channel and resets ChatModel's static channel cache, all within one call.
 */
package com.evdevel.apctools.locker.lock;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evdevel.apctools.Utils;
import com.evdevel.apctools.locker.ui.ChatModel;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Used for deleting unused messenger notification channels
 */
public class HelperService extends Service {

    static final String TAG = "HelperService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The notification id is FOREGROUND_CHANNEL_ID.hashCode(), the same value cancelled below, so
     * the foreground notification and the cancel refer to one notification.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = this;
        PrefUtils prefs = new PrefUtils(context, "default");
        NotificationCompat.Builder builder = Utils.buildForegroundMessageNotification(this, prefs);
        FirebaseCrashlytics.getInstance().log("HelperService Starting fg");
        startForeground(ChatModel.FOREGROUND_CHANNEL_ID.hashCode(), builder.build());
        // Passing true takes the service out of the foreground and removes its notification.
        this.stopForeground(true);
        // Notification channels exist only from Android O, so deleting the channel and resetting
        // the cache are limited to those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            FirebaseCrashlytics.getInstance().log("HelperService removeNotification1");
            notificationManager.cancel(ChatModel.FOREGROUND_CHANNEL_ID.hashCode());
            notificationManager.deleteNotificationChannel(ChatModel.FOREGROUND_CHANNEL_ID);
            ChatModel.resetStaticChanelCache();
        }
        // The service stops within the same start; NOT_STICKY keeps it from being recreated.
        this.stopSelf();


        return Service.START_NOT_STICKY;
    }

    /**
     * Each call repeats the whole sequence; no extras are needed.
     */
    public static void removeNotification(Context ctx){
        FirebaseCrashlytics.getInstance().log("HelperService removeNotification");
        Intent intent = new Intent(ctx, HelperService.class);
        ctx.startService(intent);
    }
}
