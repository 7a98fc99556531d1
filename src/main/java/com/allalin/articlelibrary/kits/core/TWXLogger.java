/*
 * Static wrappers over android.util.Log that send every message under the "ArticleLibrary" tag at
 * debug, info, warning or error level.
 */
package com.allalin.articlelibrary.kits.core;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag.
 */
public class TWXLogger {
    private static final String TAG = "ArticleLibrary";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a null message into "null", so Log.e still gets text, and the stack
        // trace is logged with it.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void error(String message, String detail) {
        Log.e(TAG, message + ": " + detail);
    }
}
