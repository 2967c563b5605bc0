package com.evdevel.apctools.gcm;

import android.content.Context;

import com.evdevel.apctools.R;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives the push messages sent to this device and hands them on: replies to MyApplication
 * ("MSG_GCM_EVENT"), requests to the code that answers them.
 */
// SKELETON(issue 7): the push messaging service: dispatch each incoming message by its push_type_*.
public class GcmMessageHandler {

    /**
     * Messages are told apart by their push type, so two push_type_* strings of one value would
     * hand one kind of message to the other's handler: the app does not start with such a clash.
     */
    public static void validatePushTypes(Context context) {
        Set<String> types = new HashSet<>();
        try {
            for (Field field : R.string.class.getFields()) {
                if (field.getName().startsWith("push_type_") && !types.add(context.getString(field.getInt(null)))) {
                    throw new IllegalStateException("push type of " + field.getName() + " is used twice");
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
