package com.solralix.lingzhuanbao;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solralix.lingzhuanbao";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "A_tx";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.1";
}
