/*
 * Stands in for Firebase Cloud Functions' FirebaseFunctions (the server's functions command other machines): a
 * plain stand-in for the callables getPolicy and setPolicy over the database stand-in's store (see
 * HttpsCallableReference).
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

public class FirebaseFunctions {

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
