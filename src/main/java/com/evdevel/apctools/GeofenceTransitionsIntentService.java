package com.evdevel.apctools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.evdevel.apctools.locker.util.PrefUtils;

import java.util.List;

/**
 * Stores each triggered geofence's enter or exit state under its request id, then notifies local
 * listeners.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceIntentSrv";

    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            // LOST, the fallback, fires the intent with its own extras, which Play services' event does not read.
            if (intent == null || !intent.hasExtra("request_id")) {
                return;
            }
            getStateEditor(new PrefUtils(this, "default")).putBoolean(intent.getStringExtra("request_id"),
                    intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)).apply();
        } else if (geofencingEvent.hasError()) {
            // An errored event returns before the broadcast, so listeners are not notified.
            return;
        }
        int transition = geofencingEvent == null ? -1 : geofencingEvent.getGeofenceTransition();

        // Other transitions, such as dwell, write nothing but still broadcast.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();
            Context context = this;
            PrefUtils prefUtils = new PrefUtils(context, "default");
            // Keys are request ids, so a later transition overwrites that fence's earlier state.
            SharedPreferences.Editor editor = getStateEditor(prefUtils);

            for (Geofence g : triggered) {
                // Store ENTER as true and EXIT as false
                editor.putBoolean(g.getRequestId(), transition != Geofence.GEOFENCE_TRANSITION_EXIT);
            }
            // use apply() instead of commit() to perform the write in the background instead of
            // the foreground.
            editor.apply();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent localBroadcast = new Intent("GEOFENCE_UPDATED_EVENT");
        // The extra carries this class's name so receivers can tell where the update came from.
        localBroadcast.putExtra("EXTRA_GEOFENCE_TYPE", getClass().getName());
        localBroadcastManager.sendBroadcast(localBroadcast);

    }

    /**
     * The store of the states: that of the lock policies' geofences.
     */
    protected SharedPreferences.Editor getStateEditor(PrefUtils prefUtils) {
        return prefUtils.getGeofenceEditor();
    }
}
