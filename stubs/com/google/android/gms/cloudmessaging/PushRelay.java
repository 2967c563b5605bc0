/*
 * Stands in for Cloud Messaging (the push service, which can't be had here) and its delivery by Play services on
 * the device: a small relay on this machine. Its address is the setting apctools.push.url (a system property; by
 * default http://127.0.0.1:8733/fcm/send), where it takes messages as Cloud Messaging's HTTP send call does
 * ({"to": token, "data": {...}}) and answers as it does (success, failure, results with a message_id or an error
 * such as NotRegistered). The first app instance that needs the relay and finds none there serves it, in its own
 * process; every instance on this machine, in any process, then uses it.
 * On the device side it plays Play services: getToken gives this app instance its token (kept in the app's
 * storage, so it lasts until deleteToken) and from then on, in this process, listens for the messages sent to it
 * (the relay keeps those that come meanwhile), which it hands to the app's messaging service (the service whose
 * intent filter names ACTION_MESSAGE) on the main thread, the data as the intent's extras. deleteToken drops the
 * token, makes a new one and tells the app's token service (ACTION_TOKEN_REFRESH, a FirebaseInstanceIdService)
 * through onTokenRefresh.
 */
package com.google.android.gms.cloudmessaging;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class PushRelay {

    private static final String URL_PROPERTY = "apctools.push.url";
    private static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String TAG = "PushRelay";
    private static final String STORE = "cloudmessaging";
    private static final int WAIT_MILLIS = 20000;

    /** Device side: the thread that listens for each token of this process. */
    private static final Map<String, Thread> LISTENERS = new ConcurrentHashMap<>();
    /** Relay side (in the process that serves it): the messages waiting for each registered token. */
    private static final Map<String, List<JSONObject>> QUEUES = new HashMap<>();
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();
    private static HttpServer server;

    private PushRelay() {
    }

    private static String url() {
        return System.getProperty(URL_PROPERTY, "http://127.0.0.1:8733/fcm/send");
    }

    /** This app instance's token; the relay knows it when this returns. Blocks: call it off the main thread. */
    public static synchronized String getToken(Context context) throws IOException {
        Context device = context.getApplicationContext();
        SharedPreferences store = device.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).commit();
        }
        call("receive?wait=0&token=" + token, null);
        listen(device, token);
        return token;
    }

    /** Drops this app instance's token, makes a new one and tells the app. Blocks: call it off the main thread. */
    public static void deleteToken(Context context) throws IOException {
        final Context device = context.getApplicationContext();
        synchronized (PushRelay.class) {
            SharedPreferences store = device.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            String token = store.getString("token", null);
            if (token != null) {
                LISTENERS.remove(token);
                store.edit().remove("token").commit();
                call("unregister?token=" + token, null);
            }
            getToken(device);
        }
        new Handler(Looper.getMainLooper()).post(() -> startService(device, new Intent(ACTION_TOKEN_REFRESH)));
    }

    private static void listen(final Context device, final String token) {
        if (LISTENERS.containsKey(token)) {
            return;
        }
        Thread listener = new Thread(() -> {
            while (LISTENERS.get(token) == Thread.currentThread()) {
                try {
                    JSONArray messages = new JSONArray(call("receive?wait=" + WAIT_MILLIS + "&token=" + token, null));
                    for (int i = 0; i < messages.length(); i++) {
                        final Intent intent = new Intent(ACTION_MESSAGE).putExtras(toBundle(messages.getJSONObject(i)));
                        new Handler(Looper.getMainLooper()).post(() -> startService(device, intent));
                    }
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "receive: " + e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "push relay listener");
        listener.setDaemon(true);
        LISTENERS.put(token, listener);
        listener.start();
    }

    private static Bundle toBundle(JSONObject data) throws JSONException {
        Bundle bundle = new Bundle();
        JSONArray names = data.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            bundle.putString(names.getString(i), data.getString(names.getString(i)));
        }
        return bundle;
    }

    /** Starts the app's service for the intent's action as the system would: created, then handed the intent. */
    private static void startService(Context device, Intent intent) {
        Intent query = new Intent(intent.getAction()).setPackage(device.getPackageName());
        for (ResolveInfo info : device.getPackageManager().queryIntentServices(query, 0)) {
            try {
                Service service = (Service) Class.forName(info.serviceInfo.name).getDeclaredConstructor().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(service, device);
                service.onCreate();
                if (service instanceof FirebaseInstanceIdService) {
                    ((FirebaseInstanceIdService) service).onTokenRefresh();
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot start " + info.serviceInfo.name, e);
            }
        }
    }

    /** One call to the relay (its path beside the send address); serves the relay here if none answers. */
    private static String call(String path, String body) throws IOException {
        try {
            return post(path, body);
        } catch (ConnectException none) {
            serve();
            return post(path, body);
        }
    }

    private static String post(String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url()).resolve(path).toURL().openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setReadTimeout(WAIT_MILLIS * 2);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("push relay: HTTP " + connection.getResponseCode());
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    // The relay itself

    private static synchronized void serve() throws IOException {
        URI address = URI.create(url());
        InetSocketAddress socketAddress = new InetSocketAddress(address.getHost(), address.getPort());
        if (server != null && server.getAddress().equals(socketAddress)) {
            return;
        }
        final HttpServer relay;
        try {
            relay = HttpServer.create(socketAddress, 0);
        } catch (IOException taken) {
            return; // another instance serves it now
        }
        relay.createContext("/", PushRelay::handle);
        relay.setExecutor(Executors.newCachedThreadPool(run -> {
            Thread thread = new Thread(run, "push relay");
            thread.setDaemon(true);
            return thread;
        }));
        // its threads are daemons, as the thread that starts it is, so the relay never keeps a process alive
        Thread starter = new Thread(relay::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        server = relay;
        Log.i(TAG, "serving the push relay at " + address);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            if (path.endsWith("/send")) {
                byte[] request = exchange.getRequestBody().readAllBytes();
                answer = send(new JSONObject(new String(request, StandardCharsets.UTF_8)));
            } else if (path.endsWith("/receive")) {
                answer = receive(query.get("token"), Integer.parseInt(query.get("wait")));
            } else if (path.endsWith("/unregister")) {
                synchronized (QUEUES) {
                    QUEUES.remove(query.get("token"));
                    QUEUES.notifyAll();
                }
                answer = "{}";
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, -1);
            return;
        } finally {
            exchange.getRequestBody().close();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String send(JSONObject request) throws JSONException {
        JSONObject result = new JSONObject();
        synchronized (QUEUES) {
            List<JSONObject> queue = QUEUES.get(request.getString("to"));
            if (queue == null) {
                result.put("error", "NotRegistered");
            } else {
                String messageId = "0:" + MESSAGE_IDS.incrementAndGet();
                queue.add(request.optJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data"));
                QUEUES.notifyAll();
                result.put("message_id", messageId);
            }
        }
        boolean sent = result.has("message_id");
        return new JSONObject().put("multicast_id", MESSAGE_IDS.incrementAndGet()).put("success", sent ? 1 : 0)
                .put("failure", sent ? 0 : 1).put("canonical_ids", 0).put("results", new JSONArray().put(result)).toString();
    }

    /** Registers the token; gives the messages waiting for it, after waiting up to waitMillis for one. */
    private static String receive(String token, int waitMillis) {
        synchronized (QUEUES) {
            List<JSONObject> queue = QUEUES.get(token);
            if (queue == null) {
                queue = new ArrayList<>();
                QUEUES.put(token, queue);
            }
            if (queue.isEmpty() && waitMillis > 0) {
                try {
                    QUEUES.wait(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            JSONArray messages = new JSONArray(queue);
            queue.clear();
            return messages.toString();
        }
    }
}
