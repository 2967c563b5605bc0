package com.evdevel.apctools.locker.lock;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.evdevel.apctools.locker.util.ConditionTrigersContainer;
import com.evdevel.apctools.locker.util.PolicyConditionInputData;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * The notification listener of the lock: a locked app's notifications are taken away, so that
 * what it shows is not read there. Whether it runs is reported with the websites data
 * (DomainCollectorPrefUtils.export).
 */
public class NSListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        PrefUtils prefs = new PrefUtils(this, PrefUtils.PREF_FILE_CLIENT_DEFAULT);
        if (AppLockService.isLocked(this, prefs, notification.getPackageName(), new PolicyConditionInputData(prefs),
                new ConditionTrigersContainer(), null)) {
            cancelNotification(notification.getKey());
        }
    }
}
