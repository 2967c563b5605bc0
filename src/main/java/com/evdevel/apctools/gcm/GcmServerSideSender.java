package com.evdevel.apctools.gcm;

import android.content.Context;

import com.evdevel.apctools.ConstantsBase;
import com.google.api.client.util.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends push messages to other devices, as a server would: each message goes to the push service's HTTP send
 * call, whose address is the setting apctools.push.url (a system property; by default the relay on this machine).
 */
public class GcmServerSideSender {

    public static final String SEND_URL_PROPERTY = "apctools.push.url";

    public GcmServerSideSender(Context context) {
    }

    /**
     * Sends the message (Utils.createMessage) to the device of toToken and returns the service's answer (JSON:
     * success, failure, results). Blocks: call it off the main thread.
     */
    public String sendHttpJsonDownstreamMessage(String toToken, JSONObject message) throws IOException, JSONException {
        byte[] body = message.put("to", toToken).toString().getBytes(StandardCharsets.UTF_8);
        URL url = new URL(System.getProperty(SEND_URL_PROPERTY, "http://127.0.0.1:8733/fcm/send"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + ConstantsBase.DEFAULT_GCM_KEY);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("push service: HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            IOUtils.copy(connection.getInputStream(), answer, true);
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
