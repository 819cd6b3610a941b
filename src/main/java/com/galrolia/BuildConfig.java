package com.galrolia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galrolia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.29";
  public static final int VERSION_CODE = 529;
}
