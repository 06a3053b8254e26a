package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's Result (not served here): the data a callback receives.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
