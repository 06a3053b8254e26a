package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's Callback (not served here): told on the main thread of a request's
 * success or failure.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
