package com.velledex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velledex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "1.15.1";
  public static final boolean ENABLE_ACPGRIFFON = true;
  public static final String ADOBE_ANALYTICS_APPID = "YOUR_ADOBE_ANALYTICS_APP_ID";
}
