package com.evdevel.apctools;

import com.evdevel.apctools.gcm.MessageWaitHandler;

/**
 * Keeps the handlers that wait for the push replies to a request sent to another device.
 */
public interface IAppMessageSender {

	void addMessageWaitHandler(MessageWaitHandler mWH);

	void removeMessageWaitHandler(long messageId);
}
