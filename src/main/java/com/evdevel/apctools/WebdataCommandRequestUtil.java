package com.evdevel.apctools;

import android.app.Activity;

import com.evdevel.apctools.gcm.NoOverrideHashmap;
import com.evdevel.apctools.locker.util.AsyncRequestListener;
import com.evdevel.apctools.locker.util.PrefUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;

/**
 * Asks a remote client of versions 264 to 324 for its websites data.
 */
public class WebdataCommandRequestUtil {

    /**
     * The client answers with its websites data ({"web": ...}, DomainCollectorPrefUtils.export), which is kept in
     * remotePrefs.
     */
    public static void requestWebdata(Activity activity, NoOverrideHashmap<String, String> data, String arg,
                                      final MyApplication app, PrefUtils localPrefs, final PrefUtils remotePrefs,
                                      AsyncRequestListener listener) {
        Utils.executeRemoteRequest(app, remotePrefs.getGcmToken(), R.string.push_type_webdata,
                new HashMap<String, Object>(data), localPrefs, listener, part -> {
                    String web = part.getString(app.getString(R.string.push_data_key_config));
                    if (web != null) {
                        remotePrefs.getmDomainCollector().importData(web);
                        Utils.storeWebStatus(remotePrefs, JsonParser.parseString(web).getAsJsonObject());
                        remotePrefs.put(R.string.pref_local_key_last_webdt_upd_from_remt, System.currentTimeMillis());
                        remotePrefs.apply();
                    }
                });
    }
}
