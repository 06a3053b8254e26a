package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's DefaultLogger (not served here): the log level the app asks for.
 */
public class DefaultLogger {
    public final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }
}
