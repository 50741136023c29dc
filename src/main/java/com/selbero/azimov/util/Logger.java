/*
 * Forwards error and info messages to android.util.Log; String.valueOf makes a null message or
 * throwable log as the text "null".
 */
package com.selbero.azimov.util;

import android.util.Log;

/**
 * Logging helper used across the app; writes to the Android log.
 */
public class Logger {

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
