package com.example.cvadeal_mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quarotor.crm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 168;
  public static final String VERSION_NAME = "1.0.167";
  // Fields from build type: release
  public static final boolean ORKI_CAM_SHORT_REPLY = true;
  public static final boolean ORKI_REQUEST_ADOPTION = true;
  public static final boolean ORKI_VOICE_PROFILE = true;
}
