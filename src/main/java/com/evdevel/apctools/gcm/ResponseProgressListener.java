/*
 * Base listener with no-op completion and message hooks, plus a stored response error.
 */
package com.evdevel.apctools.gcm;

public abstract class ResponseProgressListener {

	private String mResponceErr;

	public void setResponseErr(String err) {
		mResponceErr = err;
	}

	public void onComplete() {

	}

	public void onMessageReceived(String reason) {

	}

	public String getResponceErr() {
		return mResponceErr;
	}
}
