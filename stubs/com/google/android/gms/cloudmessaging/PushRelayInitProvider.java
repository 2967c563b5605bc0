/*
 * Part of the Cloud Messaging stand-in (see PushRelay): Play services delivers an app's messages whether or not the
 * app has asked for its token since it started. This provider, started with the app as the manifest declares it,
 * has PushRelay listen again for the token the app instance kept from before. It holds no data.
 */
package com.google.android.gms.cloudmessaging;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PushRelayInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        PushRelay.resume(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
