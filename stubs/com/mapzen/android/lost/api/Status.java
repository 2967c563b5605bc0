// Stands in for LOST's Status (com.mapzen.android:lost): a settings check's code, and the way to let
// the user switch the provider on in the system's location settings.
package com.mapzen.android.lost.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class Status {
    static final int SUCCESS = 0;
    static final int RESOLUTION_REQUIRED = 6;
    static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final int mStatusCode;

    Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
