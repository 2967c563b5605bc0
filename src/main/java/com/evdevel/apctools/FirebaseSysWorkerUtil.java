/*
 * Finds a backend worker listed in the database and hands its URL prefix to a caller-supplied
 * runnable. The worker list is read once from a path chosen by build type. The path where a worker
 * was last found is kept in a static field, so later calls go straight there. Debug builds that
 * find no worker at the debug path retry once at the release path.
 */
package com.evdevel.apctools;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class FirebaseSysWorkerUtil {

    public static final String FIREBASE_SYS_WORKERS = "sys/workers";
    public static final String FIREBASE_DEBUG_SYS_WORKERS = "sys/workers_d";
    /**
     * Null until a worker is found; then it holds the path that had one, shared by all later
     * calls.
     */
    private static String mSysWorkerPath;


    public static void invokeRemoteWorker(MyApplication.RemoteDbUser dbUser, IFirebaseSysWorkerRunnable runnable) {
        invokeRemoteWorker0(dbUser, runnable, mSysWorkerPath);
    }

    /**
     * A null sysWorkerPath means no path has succeeded yet and allows the debug fallback. The
     * recursive call passes the release path, so the fallback happens at most once.
     */
    private static void invokeRemoteWorker0(MyApplication.RemoteDbUser dbUser, IFirebaseSysWorkerRunnable runnable, String sysWorkerPath) {
        String resolvedPath = sysWorkerPath;
        if (resolvedPath == null) {
            if (!Utils.isDebugBuild()) {
                resolvedPath = FIREBASE_SYS_WORKERS;
            } else {
                resolvedPath = FIREBASE_DEBUG_SYS_WORKERS;
            }
        }
        // Copied because resolvedPath is reassigned and so cannot be captured by the listener
        // below.
        String tempSysWorkerPathFinal = resolvedPath;
        DatabaseReference dbRef = Utils.getFirebaseDatabase(dbUser.getContext()).getReference();
        dbRef.child(resolvedPath).addListenerForSingleValueEvent(new ValueEventListener() {
            MyApplication.RemoteDbUser mDbUser = dbUser;

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String pickedWorker = Utils.pickWorker(snapshot);
                if (!Utils.isDebugBuild()) {
                    if (pickedWorker != null) {
                        runnable.run(pickedWorker, dbUser);
                    } else {
                        runnable.error("Worker not found error");
                    }
                } else {
                    if (pickedWorker != null) {
                        runnable.run(pickedWorker, dbUser);
                    } else if (sysWorkerPath == null) {
                        // Debug workers not found: fall back to the release workers
                        invokeRemoteWorker0(dbUser, runnable, FIREBASE_SYS_WORKERS);
                    } else {
                        runnable.error("Worker not found error");
                    }
                }
                // Only a successful lookup updates the cached path; a failed one leaves it
                // unchanged.
                if (pickedWorker != null) {
                    mSysWorkerPath = tempSysWorkerPathFinal;
                }
                mDbUser = null;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d("", "err: " + databaseError.getDetails());
                mDbUser = null;
                runnable.error("Error" + databaseError.getDetails());
            }
        });
    }

    /**
     * Gets the picked worker's URL prefix together with the database user, or an error message
     * when no worker is found or the read is cancelled.
     */
    public interface IFirebaseSysWorkerRunnable {

        void run(String workerUrlPrefix, MyApplication.RemoteDbUser dbUser);

        void error(String msg);
    }


}
