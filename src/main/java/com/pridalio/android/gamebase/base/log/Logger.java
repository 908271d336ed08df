/*
 * Forwards debug, info, verbose and warning messages unchanged to android.util.Log under the
 * caller's tag; it has no error level.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

/**
 * The game SDK's Android log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
