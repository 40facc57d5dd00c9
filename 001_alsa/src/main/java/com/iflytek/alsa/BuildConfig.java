package com.iflytek.alsa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.iflytek.alsa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
}
