/*
 * Stands in for Firebase Authentication's FirebaseUser (see FirebaseAuth): an account of the stand-in's store,
 * read and changed there.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.LocalStore;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The stand-in has email accounts only. */
    public boolean isAnonymous() {
        return false;
    }

    public boolean isEmailVerified() {
        return LocalStore.apply(root -> FirebaseAuth.accounts(root).getAsJsonObject(uid).get("verified").getAsBoolean());
    }

    /** Marks the account verified, as if the mailed link were followed. */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.change(root -> {
            FirebaseAuth.accounts(root).getAsJsonObject(uid).addProperty("verified", true);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.change(root -> {
            FirebaseAuth.accounts(root).getAsJsonObject(uid).addProperty("password", password);
            return null;
        });
    }
}
