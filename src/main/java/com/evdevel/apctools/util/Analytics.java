package com.evdevel.apctools.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Counts events of the app in Firebase Analytics.
 */
public class Analytics {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public Analytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Counts one more occurrence of the named event.
     */
    public void increment(String counter) {
        mFirebaseAnalytics.logEvent(counter, null);
    }
}
