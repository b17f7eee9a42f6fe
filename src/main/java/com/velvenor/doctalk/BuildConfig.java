package com.velvenor.doctalk;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velvenor.doctalk";
    public static final String APP_KIND = "doctor";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "doctor";

    public static final String EXTRA_HOSTS = "www.portal.example";
    public static final String ORIGIN = "https://portal.example";
    public static final String ROOT_PATHS = "/doctalk/dashboard,/doctalk/login";
    public static final String START_PATH = "/doctalk/dashboard";
    public static final String SCOPE = "/doctalk";
    public static final boolean PULL_TO_REFRESH = true;

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean DEBUG = false;
}
