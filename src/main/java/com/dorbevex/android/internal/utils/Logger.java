/*
 * Wraps android.util.Log for the SDK. Debug-level lines are written only while debugMode is set;
 * info, warn and error lines are written every time. The extra names (log, logMessage, warning,
 * logWarning, logError, logException) each pass through to one of these few methods, so changing
 * debug, warn or error changes all of them.
 */
package com.dorbevex.android.internal.utils;

import android.util.Log;

/**
 * The SDK's log output, on android.util.Log. Debug and log lines are written only in debug mode.
 */
public class Logger {

    /**
     * volatile so that a setDebugMode call on one thread is seen by logging on other threads
     * without a lock.
     */
    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean isDebugMode) {
        debugMode = isDebugMode;
    }

    public static void debug(String tag, String message) {
        if (debugMode) Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        if (debugMode) Log.d(tag, message, throwable);
    }

    /**
     * Both log overloads and logMessage go through debug, so they are dropped whenever debug mode
     * is off.
     */
    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        debug(tag, message, throwable);
    }

    public static void logMessage(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The error overloads never check debugMode, so errors always reach the log.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
