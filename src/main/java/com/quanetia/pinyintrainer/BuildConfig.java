package com.quanetia.pinyintrainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetia.pinyintrainerlite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LiteGooglePlay";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "3.0";
  public static final int VARIANT = 30;
}
