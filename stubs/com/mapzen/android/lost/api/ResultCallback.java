// Stands in for LOST's ResultCallback (com.mapzen.android:lost): receives a PendingResult.
package com.mapzen.android.lost.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
