package com.amazon.sidewalk;

public final class BuildConfig {
    public static final String FLAVOR = "official";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.amazon.sidewalk";
    public static final String BUILD_VERSION = "2584";
    public static final boolean DEBUG_LOG = false;
    public static final long VERSION_CODE = 1L;
    public static final String VERSION_NAME = "1.3.0";
}
