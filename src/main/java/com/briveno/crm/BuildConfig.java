package com.briveno.crm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.briveno.crm.staging";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.8.17";
    public static final int VERSION_CODE = 26;

    public static final String UPDATE_MANIFEST_URL = "https://crm.fieldline.example/downloads/android-update.json";
}
