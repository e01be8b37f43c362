package com.syrira.syriraSDK.utils.log;

import android.util.Log;

/**
 * The SDK's logger. Output goes to logcat under the "syriraSDK" tag, or the tag given, and only
 * while enabled, which startSession sets from the app's "syrira_debug" meta-data. Errors are
 * always logged.
 */
public final class Logger2 {
    private static final String TAG = "syriraSDK";

    /**
     * False until set, so debug, info and warn stay silent until then.
     */
    public static boolean enabled;

    private Logger2() {
    }

    public static void log(String message) {
        // Same as debug under the default tag.
        debug(TAG, message);
    }

    public static void debug(String message) {
        debug(TAG, message);
    }

    public static void debug(String tag, String message) {
        // String.valueOf prints a null message as "null".
        if (enabled) Log.d(tag, String.valueOf(message));
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, String.valueOf(message));
    }

    public static void w(String message) {
        warn(message);
    }

    public static void warn(String message) {
        if (enabled) Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        // Ignores enabled.
        Log.e(TAG, String.valueOf(message));
    }
}
