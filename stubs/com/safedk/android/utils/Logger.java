// Stand-in for the logger that the SafeDK build tool injects into the game's code: logging only.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
