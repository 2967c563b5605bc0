/*
 * Lifecycle shared by the location backends: connect, request updates, check settings.
 */
package com.evdevel.apctools.gcm;

public interface ILocationProvider {

	void start();

	void stop();

	void startLocationUpdates();

	void stopLocationUpdates();

	void ensureGpsEnabled(boolean promptUser, Runnable callback, Runnable callbackError);

}
