package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's TwitterException (not served here): a failed request.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
