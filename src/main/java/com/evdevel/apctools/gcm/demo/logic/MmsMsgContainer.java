/*
 * Plain mutable holder grouping a message type code, address and message id.
 */
package com.evdevel.apctools.gcm.demo.logic;

public class MmsMsgContainer {

	public int type;
	public String addr;
	public String msgId;
}
