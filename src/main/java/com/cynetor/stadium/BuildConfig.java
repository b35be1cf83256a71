package com.cynetor.stadium;

/**
 * The current build properties
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yinzcam.gameday.sb49";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "superbowl";
  public static final int VERSION_CODE = 1412107;
  public static final String VERSION_NAME = "";
  public static final App.AppTarget APP_TARGET = App.AppTarget.SUPERBOWL;
}
