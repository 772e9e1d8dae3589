package com.obneren.aistalk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obneren.aistalk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 169;
  public static final String VERSION_NAME = "1.1.68";
  public static final String BASE_URL = "https://talk.service.example";
}
