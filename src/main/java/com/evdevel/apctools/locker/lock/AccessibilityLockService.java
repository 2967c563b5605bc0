package com.evdevel.apctools.locker.lock;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service of the lock. Only its class is used so far: the websites data
 * reports whether it runs (DomainCollectorPrefUtils.export).
 */
// SKELETON(issue 13): follow the foreground app and the browsers' pages (BrowserTracker) for the lock.
public class AccessibilityLockService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
