package com.evdevel.apctools.db;

/**
 * A generic stored row: a time stamp and three string values.
 */
public class GenericDbData {
	public long timestamp;
	public String stringVal0;
	public String stringVal1;
	public String stringVal2;
}
