package com.evdevel.apctools.gcm;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends push messages to other devices, as a server would.
 */
// SKELETON(issue 7): post messages to the push service (the relay).
public class GcmServerSideSender {

    public GcmServerSideSender(Context context) {
    }

    // SKELETON(issue 7): send the message (Utils.createMessage) to the device of toToken; returns the service's answer.
    public String sendHttpJsonDownstreamMessage(String toToken, JSONObject message) throws IOException {
        return null;
    }
}
