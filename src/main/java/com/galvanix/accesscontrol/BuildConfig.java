package com.galvanix.accesscontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvanix.openitem";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "openitemEstate";
  public static final int VERSION_CODE = 202205261;
  public static final String VERSION_NAME = "7.2.115";
  public static final int MIN_SDK_VERSION = 19;
  public static final String FLAVOR_client = "openitem";
  public static final String FLAVOR_guard = "estate";
}
