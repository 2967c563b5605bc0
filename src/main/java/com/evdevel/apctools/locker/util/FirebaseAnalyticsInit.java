/*
 * Fetches the FirebaseAnalytics instance once; because init is synchronized, repeated or
 * concurrent calls keep the first instance.
 */
package com.evdevel.apctools.locker.util;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsInit {

  private static FirebaseAnalytics _instance;

  public static synchronized void init(Context context) {
    if (_instance != null) return;
    _instance = FirebaseAnalytics.getInstance(context);
  }

}
