/*
 * Thin wrapper that passes a tag and a message straight to android.util.Log at debug, info or
 * error level.
 */
package com.cynovio.android.iap;

import android.util.Log;

/**
 * The IAP modules' Android log.
 */
public final class IapLog {
    private IapLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
