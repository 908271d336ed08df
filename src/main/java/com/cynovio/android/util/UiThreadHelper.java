package com.cynovio.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread. It is always posted, so it never runs inside the caller's call.
 */
public final class UiThreadHelper {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private UiThreadHelper() {
    }

    public static void runOnUiThread(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }
}
