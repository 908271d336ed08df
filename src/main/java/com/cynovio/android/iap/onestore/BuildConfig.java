package com.cynovio.android.iap.onestore;

/**
 * The type Build config.
 */
public final class BuildConfig {
    /**
     * The constant DEBUG.
     */
    public static final boolean DEBUG = false;
    /**
     * The constant APPLICATION_ID.
     */
    public static final String APPLICATION_ID = "com.cynovio.android.iap.onestore";
    /**
     * The constant BUILD_TYPE.
     */
    public static final String BUILD_TYPE = "release";
}
