package com.evdevel.apctools.gcm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Another device of the same app in this process: its own preferences, so its own token and state. */
public class ClientDevice extends ContextWrapper {
    public ClientDevice(Context base) {
        super(base);
    }

    /** The push relay that joins the devices of the tests serves on a free port of this machine. */
    public static void relayOnAFreePort() throws IOException {
        if (System.getProperty(GcmServerSideSender.SEND_URL_PROPERTY) == null) {
            try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                System.setProperty(GcmServerSideSender.SEND_URL_PROPERTY,
                        "http://127.0.0.1:" + free.getLocalPort() + "/fcm/send");
            }
        }
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("client-device." + name, mode);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
