/*
 * Stand-in (stubs/) for the maker's audit log collection service: it writes each entry to the
 * Android log instead of sending it.
 */
package com.cynovio.android.audit;

import android.content.Context;
import android.util.Log;

import com.cynovio.android.logger.LogLevel;

import java.util.Map;
import java.util.TreeMap;

public final class AuditLogger {
    private static AuditLogger instance;

    private AuditLogger() {
    }

    public static synchronized AuditLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AuditLogger();
        }
        return instance;
    }

    public void log(String tag, LogLevel level, String message, Map<String, Object> parameters) {
        int priority = level == LogLevel.ERROR ? Log.ERROR : Log.DEBUG;
        Log.println(priority, tag, message + " " + new TreeMap<>(parameters));
    }
}
