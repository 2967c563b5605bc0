/*
 * Stands in for Firebase Authentication's FirebaseAuth (a sign-in service, not rebuilt): a plain email and password
 * sign-in. Accounts live in the database stand-in's store (LocalStore, system property apctools.store.file) under
 * "auth/<uid>" as {email, password, verified, resetCode}. Sign-up registers, sign-in checks the password, the
 * "mails" (verification, password reset) are not sent: verification marks the account verified as if its link were
 * followed, and a reset stores the code that confirmPasswordReset takes. A token names the user: it is the uid.
 * Auth state listeners are called on the main thread. There is one instance per FirebaseApp and store file.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.LocalStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        String key = app.getName() + " " + LocalStore.file();
        FirebaseAuth auth = INSTANCES.get(key);
        if (auth == null) {
            auth = new FirebaseAuth();
            INSTANCES.put(key, auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** As in Firebase, the new listener is told the current state at once. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    /** No mail is sent here, so the language is not used. */
    public void setLanguageCode(String languageCode) {
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return signIn(root -> {
            JsonObject accounts = accounts(root);
            if (findUid(accounts, email) != null) {
                throw new IllegalStateException("The email address is already in use by another account.");
            }
            String uid = UUID.randomUUID().toString().replace("-", "");
            JsonObject account = new JsonObject();
            account.addProperty("email", email);
            account.addProperty("password", password);
            account.addProperty("verified", false);
            accounts.add(uid, account);
            return new FirebaseUser(uid, email);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signIn(root -> {
            JsonObject accounts = accounts(root);
            String uid = findUid(accounts, email);
            if (uid == null) {
                throw new IllegalArgumentException("There is no account for " + email + ".");
            }
            JsonObject account = accounts.getAsJsonObject(uid);
            if (!account.get("password").getAsString().equals(password)) {
                throw new IllegalArgumentException("The password is invalid.");
            }
            return new FirebaseUser(uid, account.get("email").getAsString());
        });
    }

    /** Stores a new reset code on the account (the mail that would carry it is not sent; the log shows it). */
    public Task<Void> sendPasswordResetEmail(String email) {
        return change(root -> {
            JsonObject accounts = accounts(root);
            String uid = findUid(accounts, email);
            if (uid == null) {
                throw new IllegalArgumentException("There is no account for " + email + ".");
            }
            String code = UUID.randomUUID().toString();
            accounts.getAsJsonObject(uid).addProperty("resetCode", code);
            Log.i("FirebaseAuth", "password reset code for " + email + ": " + code);
            return null;
        });
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return change(root -> {
            for (Map.Entry<String, JsonElement> entry : accounts(root).entrySet()) {
                JsonObject account = entry.getValue().getAsJsonObject();
                if (account.has("resetCode") && account.get("resetCode").getAsString().equals(code)) {
                    account.remove("resetCode");
                    account.addProperty("password", newPassword);
                    return null;
                }
            }
            throw new IllegalArgumentException("The password reset code is invalid.");
        });
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = currentUser;
        if (user == null) {
            return Tasks.forException(new IllegalStateException("No user is signed in."));
        }
        return Tasks.forResult(new GetTokenResult(user.getUid()));
    }

    private Task<AuthResult> signIn(Function<JsonObject, FirebaseUser> findAccount) {
        try {
            FirebaseUser user = LocalStore.apply(findAccount);
            setCurrentUser(user);
            return Tasks.forResult(new AuthResult(user));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
        }
    }

    /** Runs work on the store; the task fails with what work throws. */
    static Task<Void> change(Function<JsonObject, Void> work) {
        try {
            LocalStore.apply(work);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    static JsonObject accounts(JsonObject root) {
        return LocalStore.child(root, "auth");
    }

    /** The uid of the account with this email (letter case aside), or null. */
    private static String findUid(JsonObject accounts, String email) {
        for (Map.Entry<String, JsonElement> entry : accounts.entrySet()) {
            if (entry.getValue().getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
