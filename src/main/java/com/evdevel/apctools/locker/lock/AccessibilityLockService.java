package com.evdevel.apctools.locker.lock;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * The accessibility service of the lock: it lets BrowserTracker follow the pages that the
 * browsers show. Whether it runs is reported with the websites data (DomainCollectorPrefUtils.export).
 */
public class AccessibilityLockService extends AccessibilityService {

    private BrowserTracker mBrowserTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mBrowserTracker = new BrowserTracker(this, new PrefUtils(this, PrefUtils.PREF_FILE_CLIENT_DEFAULT));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        mBrowserTracker.onAccessibilityEvent(event);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // the time of the page open till now is recorded
        mBrowserTracker.showSite(null);
        super.onDestroy();
    }
}
