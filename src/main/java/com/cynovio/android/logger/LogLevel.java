package com.cynovio.android.logger;

/**
 * The level of a log entry.
 */
public enum LogLevel {
    DEBUG,
    ERROR
}
