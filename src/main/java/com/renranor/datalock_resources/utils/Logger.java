package com.renranor.datalock_resources.utils;

import android.util.Log;

/**
 * The app's log, one call per level, each with a tag and a message.
 */
public final class Logger {

    public static void logInfo(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so callers may pass
        // e.getMessage() without a check.
        Log.i(tag, String.valueOf(message));
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
