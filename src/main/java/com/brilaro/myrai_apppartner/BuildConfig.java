package com.brilaro.myrai_apppartner;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.myrai.partner";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 44;
    public static final String VERSION_NAME = "2.0.138";
}
