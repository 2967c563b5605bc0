package com.evdevel.apctools.gcm;

import android.content.Context;

/**
 * Receives the push messages sent to this device and hands them on: replies to MyApplication
 * ("MSG_GCM_EVENT"), requests to the code that answers them.
 */
// SKELETON(issue 7): the push messaging service: dispatch each incoming message by its push_type_*.
public class GcmMessageHandler {

    // SKELETON(issue 6): check that the push_type_* values are distinct.
    public static void validatePushTypes(Context context) {
    }
}
