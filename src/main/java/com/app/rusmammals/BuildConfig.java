package com.app.rusmammals;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.app.rusbirds";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "birds";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "2.3.13";
  // Field from product flavor: birds
  public static final String PROD_SERVER = "https://prod-server.example/";
  // Field from product flavor: birds
  public static final String TEST_SERVER = "https://test-server.example/";
}
