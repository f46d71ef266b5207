package com.cyvirix.easydownloader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyvirix.easydownloader";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.1";
  // Field from default config.
  public static final int VERSION_CODE = 39;
}
