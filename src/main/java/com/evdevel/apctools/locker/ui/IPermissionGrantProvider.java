/*
 * Lets callers register a listener for permission request results.
 */
package com.evdevel.apctools.locker.ui;

import androidx.core.app.ActivityCompat;

public interface IPermissionGrantProvider {

	public void addPermissionGrantListener(ActivityCompat.OnRequestPermissionsResultCallback listener);
}
