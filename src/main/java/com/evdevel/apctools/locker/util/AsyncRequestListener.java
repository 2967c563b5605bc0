/*
 * Base class for asynchronous request callbacks: it holds a caller-set message id and supplies
 * empty hooks for each request event, so subclasses override only the ones they need.
 */
package com.evdevel.apctools.locker.util;

import android.os.Bundle;

import com.evdevel.apctools.gcm.MessageWaitHandler;

public abstract class AsyncRequestListener {
    private long mMessageId;

    public void setMessageId(long id) {
        mMessageId = id;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public void onCachedValueApplied() {
    }

    public void onRequestStarted() {
    }

    public void onMessageReceived(Bundle data) {
    }

    public void onWaitExpired() {
    }

    public void onRequestFinished(MessageWaitHandler handler) {
    }


}
