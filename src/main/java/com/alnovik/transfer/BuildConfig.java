package com.alnovik.transfer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alnovik.transfer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "2.0.2";
  public static final String FLAVOR_NAME = "full";
  public static final String CSJ_APP_ID = "YOUR_CSJ_APP_ID";
  public static final String CSJ_SPLASH_CODE_ID = "YOUR_CSJ_SPLASH_CODE_ID";
  public static final String CSJ_REWARD_CODE_ID = "YOUR_CSJ_REWARD_CODE_ID";
  public static final String API_BASE = "https://api.example/";
  public static final String WX_APP_ID = "";
}
