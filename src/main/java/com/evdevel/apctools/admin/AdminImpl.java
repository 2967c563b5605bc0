package com.evdevel.apctools.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator (manifest, xml/device_admin): while it is active the app cannot
 * be uninstalled.
 */
public class AdminImpl extends DeviceAdminReceiver {
}
