package com.twitter.sdk.android.tweetui;

import android.net.Uri;

/**
 * Stands in for Twitter Kit's CollectionTimeline (not served here): the tweets of a collection.
 */
public class CollectionTimeline extends TweetTimeline {
    public final long id;

    public CollectionTimeline(long id) {
        this.id = id;
    }

    @Override
    public Uri.Builder path(Uri.Builder base) {
        return base.appendEncodedPath("collections/entries.json").appendQueryParameter("id", String.valueOf(id));
    }

    public static class Builder {
        public long id;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public CollectionTimeline build() {
            return new CollectionTimeline(id);
        }
    }
}
