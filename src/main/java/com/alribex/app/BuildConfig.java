package com.alribex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alribex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1033;
  public static final String VERSION_NAME = "1.0.26";
  public static final String UTSVersion = "46314134394130";
  public static final String OAK = "YOUR_APP_KEY";
}
