/*
 * Collects, through Builder, the application context, logger, auth config and debug flag that
 * Twitter and its timelines read.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stands in for Twitter Kit's TwitterConfig (not served here): what Twitter.initialize takes.
 */
public class TwitterConfig {
    public final Context context;
    public final DefaultLogger logger;
    public final TwitterAuthConfig authConfig;
    public final boolean debug;

    public TwitterConfig(Builder builder) {
        context = builder.context;
        logger = builder.logger;
        authConfig = builder.authConfig;
        debug = builder.debug;
    }

    public static class Builder {
        public final Context context;
        public DefaultLogger logger = new DefaultLogger(6);
        public TwitterAuthConfig authConfig;
        public boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder logger(DefaultLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
