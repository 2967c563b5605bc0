package com.evdevel.apctools;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdevel.ca.apctools";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "childFlavorCa";
  public static final int VERSION_CODE = 562;
  public static final String VERSION_NAME = "1.562";
}
