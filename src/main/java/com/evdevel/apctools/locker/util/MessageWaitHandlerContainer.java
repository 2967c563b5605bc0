/*
 * Holds message wait handlers keyed by a Long, plus one separate handler; the map reference is
 * final, but its contents can change.
 */
package com.evdevel.apctools.locker.util;

import com.evdevel.apctools.gcm.MessageWaitHandler;

import java.util.HashMap;
import java.util.Map;

public class MessageWaitHandlerContainer {
  public final Map<Long, MessageWaitHandler> messageWaitHandlerMap = new HashMap<>();
  public MessageWaitHandler longWaitMessageWaitHandler;
}
