/*
 * Lazily creates a secondary Firebase app named "ann" from the default app's options and hands out
 * AnnDbUser handles to its database and auth. getInstance must run first, because it assigns the
 * database and auth fields that every AnnDbUser method reads. Each handle strongly holds one
 * shared marker object, and when no handle holds it any longer, its finalizer takes the database
 * offline. startDbOperations brings the database back online and, if no user is signed in, blocks
 * up to ten seconds on an email and password sign-in.
 */
package com.evdevel.apctools.locker.appselect;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AnnDatabase {

    private FirebaseDatabase mFirebaseDatabase;
    private FirebaseAuth mAuth;
    private Object loginSynchObj = new Object();
    /**
     * Nothing else holds this initial object, so it may be collected almost at once;
     * getRemoteClientSignOut recreates it when that happens.
     */
    private WeakReference<OnGcRemoteClientSignOut> remoteUserWeakRef = new WeakReference<>(new OnGcRemoteClientSignOut());
    private Context mContext;
    static final String TAG = "ANNDB";

    public AnnDatabase(Context context) {
        this.mContext = context;
    }

    public FirebaseDatabase getInstance() {

        // A second initializeApp with the existing name "ann" would throw, so setup runs only
        // once.
        if (mFirebaseDatabase == null) {
            // Copies the default app's options, so the default FirebaseApp must already be
            // initialized.
            FirebaseOptions options = FirebaseApp.getInstance().getOptions();
            FirebaseApp.initializeApp(mContext, options, "ann");
            FirebaseApp secondApp = FirebaseApp.getInstance("ann");
            mFirebaseDatabase = FirebaseDatabase.getInstance(secondApp);

            mAuth = FirebaseAuth.getInstance(secondApp);
        }

        return mFirebaseDatabase;
    }

    private class OnGcRemoteClientSignOut {

        /**
         * Runs after the last AnnDbUser holding this marker is collected; any exception, such as a
         * null database when getInstance never ran, is swallowed.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                Log.d(TAG, "ann db going offline");
                mFirebaseDatabase.goOffline();
            } catch (Exception e) {
            }
            super.finalize();
        }
    }

    private OnGcRemoteClientSignOut getRemoteClientSignOut() {
        // The lock keeps two callers from each creating a marker and one overwriting the other's
        // weak reference.
        synchronized (loginSynchObj) {
            OnGcRemoteClientSignOut rclient = remoteUserWeakRef.get();
            if (rclient == null) {//no strong reference
                //re-initialize remote user
                rclient = new OnGcRemoteClientSignOut();
            }
            remoteUserWeakRef = new WeakReference<OnGcRemoteClientSignOut>(rclient);
            return rclient;
        }
    }

    public AnnDbUser getDbUser() {
        return new AnnDbUser(getRemoteClientSignOut());
    }

    public class AnnDbUser {

        private String lastError;
        /**
         * Held only so the shared marker stays alive while this handle does.
         */
        final OnGcRemoteClientSignOut signOutRef;

        AnnDbUser(OnGcRemoteClientSignOut signOutRef) {
            this.signOutRef = signOutRef;
        }

        public FirebaseDatabase getDatabase() {
            return mFirebaseDatabase;
        }

        public FirebaseAuth getDatabaseAuth() {
            return mAuth;
        }

        /**
         * True only when a signed-in user exists after ensureAuthorised; a failed sign-in leaves
         * its message in lastError.
         */
        public boolean startDbOperations() {

            FirebaseUser rmut = ensureAuthorised();
            if (rmut != null) {
                return true;
            }
            return false;
        }

        private FirebaseUser ensureAuthorised() {
            // Reconnects in case a marker's finalizer took the database offline.
            mFirebaseDatabase.goOnline();
            FirebaseUser rmut = mAuth.getCurrentUser();

            if (rmut != null) {
                return rmut;
            }

            Log.d(TAG, "Auth:tmp user login start");

            Task<AuthResult> authTask = mAuth.signInWithEmailAndPassword("user@mail.example", "PASSWORD_PLACEHOLDER");
            try {
                // Tasks.await throws if called on the main thread, so this needs a background
                // thread.
                Tasks.await(authTask, 10L, TimeUnit.SECONDS);
                // Reached only after a successful await; a timeout or failure goes to the catch
                // with rmut still null.
                AuthResult authResult = authTask.getResult();
                rmut = authResult.getUser();
                Log.d(TAG, "Auth:tmp user login " + rmut.getEmail());
                // If interrupted here, the catch runs but rmut is already set, so the user is
                // still returned.
                Thread.currentThread().sleep(500);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log.d(TAG, "Auth:tmp user login err", e);
                lastError = e.getMessage();
            }
            // Null when sign-in failed or timed out.
            return rmut;
        }

    }
}
