package com.evdevel.apctools;

import android.content.SharedPreferences;

import com.evdevel.apctools.locker.util.PrefUtils;

/**
 * Stores the enter or exit state of the geofences of notification policies, which
 * PolicyCondition reads from the notification geofence store.
 */
public class NotifGeofenceTransitionsIntentService extends GeofenceTransitionsIntentService {

    @Override
    protected SharedPreferences.Editor getStateEditor(PrefUtils prefUtils) {
        return prefUtils.getNotifGeofencePref().edit();
    }
}
