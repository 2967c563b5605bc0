package com.evdevel.apctools;

import android.app.Activity;

import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Asks a remote client of versions 264 to 324 for its websites data.
 */
public class WebdataCommandRequestUtil {

    // SKELETON(issue 8): send the webdata request with data and arg to the remote client; store its websites data in
    // remotePrefs and tell listener.
    public static void requestWebdata(Activity activity, NoOverrideHashmap<String, String> data, String arg,
                                      MyApplication app, PrefUtils localPrefs, PrefUtils remotePrefs,
                                      AsyncRequestListener listener) {
    }
}
