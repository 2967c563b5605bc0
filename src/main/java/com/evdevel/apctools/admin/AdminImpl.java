package com.evdevel.apctools.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, which protects it from being uninstalled.
 */
// SKELETON(issue 6): DeviceAdminReceiver declared in the manifest with xml/device_admin.
public class AdminImpl extends DeviceAdminReceiver {
}
