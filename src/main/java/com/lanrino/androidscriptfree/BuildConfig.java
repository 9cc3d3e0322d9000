package com.lanrino.androidscriptfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tachoapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200400;
  public static final String VERSION_NAME = "2.4.0";
  public static final boolean mocking = false;
}
