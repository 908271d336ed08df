/*
 * Guards that throw IllegalArgumentException for a missing argument and IllegalStateException when
 * a method runs on the wrong thread.
 */
package com.cynovio.android.util;

import android.os.Looper;

/**
 * Argument and thread checks that throw on failure.
 */
public final class Validate {
    private Validate() {
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Null and the empty string both fail, since TextUtil.isEmpty treats them alike;
     * whitespace-only text passes.
     */
    public static void notNullOrEmpty(String value, String message) {
        if (TextUtil.isEmpty(value)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void runningOnUiThread() {
        runningOnUiThread("This method should be called from the UI thread.");
    }

    public static void runningOnUiThread(String message) {
        // The caller's Looper is compared with the main one; a worker thread that has no Looper
        // gets null from myLooper and so fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }

    public static void runningNotOnUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method should not be called from the UI thread.");
        }
    }
}
