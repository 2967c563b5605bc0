/*
 * Non-instantiable holder of one public string constant used as an option key.
 */
package com.evdevel.apctools.locker;

public abstract class VersionKeys {

	public static final String ENABLE_ADS = "com.evdevel.apctools.option.1";

}
