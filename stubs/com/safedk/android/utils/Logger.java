/*
 * Stand-in (stubs/) for the logger of an instrumentation SDK that wraps activity starts: it
 * writes to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
