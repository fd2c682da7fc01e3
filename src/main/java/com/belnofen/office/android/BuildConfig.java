package com.belnofen.office.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belnofen.office.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cn";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String AD_PROVIDER = "pangle";
    public static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
    public static final String PANGLE_REWARDED = "YOUR_PANGLE_REWARDED_SLOT_ID";
    public static final String PANGLE_SPLASH = "YOUR_PANGLE_SPLASH_SLOT_ID";
    public static final String ADMOB_APP_ID = "";
    public static final String ADMOB_REWARDED = "";
    public static final String ADMOB_APP_OPEN = "";
    public static final boolean PREMIUM_ENABLED = false;
}
