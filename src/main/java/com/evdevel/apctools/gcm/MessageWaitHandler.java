/*
 * Holds the state of one wait for incoming messages tied to a message id. This covers the expiry
 * time, the count received, whether expiry already fired, the message bundles cached by int id,
 * and any error and remote version reported. The on* hooks only log, and callers read and set the
 * flags.
 */
package com.evdevel.apctools.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

public class MessageWaitHandler {

	private long msgId;
	private long expires;
	private boolean mWaitExpired;
	private long timestamp;
	/**
	 * Starts at 0; only incMsgReceived changes it.
	 */
	private int msgReceived = 0;
	private boolean mAllowLongWait;
	/**
	 * Keyed by int id; the first bundle stored for an id is kept.
	 */
	private HashMap<Integer, Bundle> cache = new HashMap<Integer, Bundle>();
	private boolean mVersionMismatched;
	private String mErr;
	private int mRemoteVersion;
	private boolean mIgnoreOrder;

	public MessageWaitHandler(long msgId, long expires) {
		this.msgId = msgId;
		this.expires = expires;
	}

	/**
	 * @return true if wait expired event was already called
	 */
	public boolean isWaitExpired() {
		return mWaitExpired;
	}

	/**
	 * Mark that event waitExpired already fired
	 */
	public void setWaitExpired(boolean b) {
		mWaitExpired = b;
	}

	public boolean isAllowLongWait() {
		return mAllowLongWait;
	}

	public void setAllowLongWait(boolean b) {
		mAllowLongWait = b;
	}

	public long getMessageId() {
		return msgId;
	}

	/**
	 * @return time in ms when last message must be received
	 */
	public long getExpires() {
		return expires;
	}

	public int getMsgReceived() {
		return msgReceived;
	}

	public void incMsgReceived() {
		msgReceived++;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void addToCache(int id, Bundle msg) {
		// For a duplicate id, an IllegalStateException is recorded and the new bundle is dropped,
		// so the first one stays.
		if (cache.containsKey(id)) {
			FirebaseCrashlytics.getInstance().recordException(new IllegalStateException());
		} else {
			cache.put(id, msg);
		}
	}

	/**
	 * Returns null for an id that was never added.
	 */
	public Bundle getFromCache(int id) {
		return cache.get(id);
	}

	/**
	 * Invoked when a message is received
	 */
	public void onMessageReceived(Bundle mMessage) {
		Log.d(getClass().getSimpleName(), "onMessageReceived");

	}

	/**
	 * method to fire if no messages received and time is expired
	 */
	public void onWaitExpired() {
		Log.d(getClass().getSimpleName(), "onWaitExpired");
	}

	/**
	 * Invoked when all messages were received
	 */
	public void onHandlerFinished() {
		Log.d(getClass().getSimpleName(), "onHandlerFinished");
	}

	public void setErr(String err) {
		mErr = err;
	}

	public void setVersion(int remoteVersion) {
		// Any value other than 562 sets a mismatch: 561 or 563 set it true, and only 562 clears
		// it.
		mVersionMismatched = remoteVersion != 562;
		mRemoteVersion = remoteVersion;
	}

	public int getRemoteVersion() {
		return mRemoteVersion;
	}

	public boolean isVersionMismatched() {
		return mVersionMismatched;
	}

	public String getErr() {
		return mErr;
	}

	public void setIgnoreOrder(boolean b) {
		mIgnoreOrder = b;
	}

	public boolean isIgnoreOrder() {
		return mIgnoreOrder;
	}

}
