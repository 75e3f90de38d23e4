package com.evmelio.photo.surgery;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmelio.photo.surgery";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1500178;
  public static final String VERSION_NAME = "1.7.8";
}
