package com.twitter.sdk.android.core;

/**
 * Stands in for Twitter Kit's Twitter (not served here): holds the config and the address of the
 * timeline service, the app's string setting "twitter_api_url" (this machine's stand-in server).
 */
public class Twitter {
    public static Twitter instance;
    public final TwitterConfig config;
    public final String apiUrl;

    public Twitter(TwitterConfig config) {
        this.config = config;
        int setting = config.context.getResources().getIdentifier("twitter_api_url", "string", config.context.getPackageName());
        this.apiUrl = config.context.getString(setting);
    }

    public static synchronized void initialize(TwitterConfig config) {
        instance = new Twitter(config);
    }

    public static synchronized Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Twitter.initialize has not been called");
        }
        return instance;
    }
}
