package com.cynovio.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.Supplier;

/**
 * Idles Robolectric's main looper, where results are posted, until a value shows up.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /**
     * Returns the first non-null value of the supplier, idling the main looper meanwhile; fails
     * after ten seconds.
     */
    public static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting on the main looper.");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
