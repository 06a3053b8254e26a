package com.twitter.sdk.android.tweetui;

import android.net.Uri;

/**
 * Stands in for Twitter Kit's SearchTimeline (not served here): the tweets matching a query.
 */
public class SearchTimeline extends TweetTimeline {
    public final String query;

    public SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    public Uri.Builder path(Uri.Builder base) {
        return base.appendEncodedPath("search/tweets.json").appendQueryParameter("q", query);
    }

    public static class Builder {
        public String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
