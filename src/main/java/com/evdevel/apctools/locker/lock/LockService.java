package com.evdevel.apctools.locker.lock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows the lock screen over other apps, and the screen that creates the quick-unlock password
 * or pattern.
 */
// SKELETON(issue 13): the lock screen (overlay, like ChatService) and the create-password/pattern screen.
public class LockService extends Service {

    // SKELETON(issue 13): show the screen that creates the quick-unlock secret (type 1 password, 2 pattern),
    // stored where the lock check reads it.
    public static void showCreate(Context context, int lockType) {
    }

    // SKELETON(issue 13): as showCreate(Context, int), for a pattern of patternSize x patternSize dots.
    public static void showCreate(Context context, int lockType, int patternSize) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
