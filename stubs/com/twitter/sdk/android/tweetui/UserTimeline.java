package com.twitter.sdk.android.tweetui;

import android.net.Uri;

/**
 * Stands in for Twitter Kit's UserTimeline (not served here): a user's tweets.
 */
public class UserTimeline extends TweetTimeline {
    public final String screenName;
    public final int maxItemsPerRequest;

    public UserTimeline(String screenName, int maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    public Uri.Builder path(Uri.Builder base) {
        // This stub only builds the request URI; Twitter Kit's UserTimeline loads tweets itself
        // through its API client.
        return base.appendEncodedPath("statuses/user_timeline.json").appendQueryParameter("screen_name", screenName)
                .appendQueryParameter("count", String.valueOf(maxItemsPerRequest));
    }

    public static class Builder {
        public String screenName;
        public int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
