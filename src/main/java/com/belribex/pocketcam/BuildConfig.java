package com.belribex.pocketcam;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belribex.pokecam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pocketcamPro";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.3.3";
  public static final int BUILD_COUNT = 1157;
  public static final String BUILD_REVISION = "889cb999";
  public static final String BUILD_TIME = "210708-111219";
  public static final String DEV = "0";
  public static final String FLAVOR_app = "pocketcam";
  public static final String FLAVOR_server = "pro";
  public static final String VERSION_REVISION = "889cb99";
}
