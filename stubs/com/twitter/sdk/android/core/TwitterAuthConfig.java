package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's TwitterAuthConfig (not served here): the app's consumer key and
 * secret, sent with each timeline request.
 */
public class TwitterAuthConfig {
    public final String consumerKey;
    public final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
