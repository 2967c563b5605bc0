/*
 * Stands in for Firebase Realtime Database's ValueEventListener (replacement: see LocalStore and FirebaseDatabase).
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
