/*
 * Thin wrapper over android.util.Log at debug, warning and error levels, passing tag and message
 * unchanged.
 */
package com.ixtazo.lib.ersdk;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
