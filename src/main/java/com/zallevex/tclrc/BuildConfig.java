package com.zallevex.tclrc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zallevex.hitachirc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hitachi";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.0";
}
