package com.evdevel.apctools.locker.lock;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener of the lock. Only its class is used so far: the websites data
 * reports whether it runs (DomainCollectorPrefUtils.export).
 */
// SKELETON(issue 13): the notification listener the lock uses.
public class NSListener extends NotificationListenerService {
}
