/*
 * Stands in for Firebase Realtime Database's FirebaseDatabase (a server that can't be had here): a small working
 * replacement over one JSON tree in the file that LocalStore names (system property apctools.store.file), shared by
 * every app instance on this machine. Callbacks arrive on the main thread. While offline, reads and writes wait
 * until goOnline(). There is one instance per FirebaseApp and store file: another store is another database.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean online = true;

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        String key = app.getName() + " " + LocalStore.file();
        FirebaseDatabase database = INSTANCES.get(key);
        if (database == null) {
            database = new FirebaseDatabase();
            INSTANCES.put(key, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public void goOnline() {
        List<Runnable> waiting;
        synchronized (this) {
            online = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable operation : waiting) {
            operation.run();
        }
    }

    public synchronized void goOffline() {
        online = false;
    }

    /** Runs a read or write on the store now, or at goOnline() while offline. */
    void run(Runnable operation) {
        synchronized (this) {
            if (!online) {
                pending.add(operation);
                return;
            }
        }
        operation.run();
    }

    static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
