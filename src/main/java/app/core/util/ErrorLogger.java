package app.core.util;

import android.util.Log;

/**
 * Writes caught exceptions and debug lines to the Android log under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "CoolTv";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
