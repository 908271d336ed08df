/*
 * Stand-in (stubs/) for the maker's usage collection service: it writes each report to the
 * Android log instead of sending it.
 */
package com.cynovio.android.audit;

import android.content.Context;
import android.util.Log;

public final class UsageReporter {
    private static final String TAG = "UsageReporter";

    private UsageReporter() {
    }

    public static void reportUsage(Context context, String module) {
        Log.i(TAG, "Usage of " + module + " by " + context.getPackageName());
    }
}
