package com.vellavo.vellavo;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.vellavo.vellavo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.2.7";
}
