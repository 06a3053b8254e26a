package com.twitter.sdk.android.core;

import android.util.Log;

/**
 * Stands in for Twitter Kit's DefaultLogger (not served here): logs at or above a level.
 */
public class DefaultLogger {
    public final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    public void log(int priority, String message) {
        if (priority >= level) {
            Log.println(priority, "Twitter", message);
        }
    }
}
