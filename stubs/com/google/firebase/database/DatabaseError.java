/*
 * Stands in for Firebase Realtime Database's DatabaseError (replacement): the store file could not be read.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    public String getMessage() {
        return "Could not read " + LocalStore.file() + ": " + cause.getMessage();
    }

    public String getDetails() {
        return cause.toString();
    }

    public RuntimeException toException() {
        return new RuntimeException(getMessage(), cause);
    }
}
