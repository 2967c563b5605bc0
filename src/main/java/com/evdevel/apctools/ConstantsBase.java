/*
 * Provides a push server key and two namespaced broadcast action names, and extends
 * com.evdevel.common.Constants, so subclasses inherit those fields too.
 */
package com.evdevel.apctools;

public class ConstantsBase extends com.evdevel.common.Constants {
    public static final String DEFAULT_GCM_KEY = "YOUR_GCM_SERVER_KEY";

    public static final String BROADCAST_NOTIFICATION_LOCK_SYSTEM_TRAY = "com.evdevel.BROADCAST_NOTIFICATION_LOCK_SYSTEM_TRAY";
    public static final String BROADCAST_LOCKED_APPS= "com.evdevel.BROADCAST_LOCKED_APPS";


}
