/*
 * Static wrappers over Android logging under one tag, with printf-style formatting of the message.
 */
package com.mivofen.ane;

import android.util.Log;

public class AneLogger {
    private static final String TAG = "ANE";
    private static boolean debugEnabled = true;

    public static void debug(final String pattern, final Object... args) {
        if (debugEnabled) {
            // Formatting only happens when debug is on; a pattern that does not match its args
            // throws a format exception.
            Log.d(TAG, String.format(pattern, args));
        }
    }

    public static void warn(final String pattern, final Object... args) {
        Log.w(TAG, String.format(pattern, args));
    }

    public static void warn(final Throwable err, final String pattern, final Object... args) {
        Log.w(TAG, String.format(pattern, args), err);
    }

    public static void error(final Throwable err, final String pattern, final Object... args) {
        Log.e(TAG, String.format(pattern, args), err);
    }

    /**
     * The message is logged as given, without formatting.
     */
    public static void logException(final Throwable err, final String message) {
        Log.e(TAG, message, err);
    }
}
