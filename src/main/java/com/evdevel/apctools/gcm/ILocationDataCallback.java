package com.evdevel.apctools.gcm;

import android.location.Location;
import android.os.Bundle;

public interface ILocationDataCallback {

	/**
	 * Runs when the location client successfully connects.
	 */
	void onConnected(Bundle connectionHint);

	/**
	 * Receives every fix from whichever provider is active.
	 */
	void onLocationChanged(Location location);

}
