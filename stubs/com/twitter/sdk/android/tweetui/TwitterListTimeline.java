package com.twitter.sdk.android.tweetui;

import android.net.Uri;

/**
 * Stands in for Twitter Kit's TwitterListTimeline (not served here): the tweets of a list's
 * members, the list named by its slug and its owner's screen name.
 */
public class TwitterListTimeline extends TweetTimeline {
    public final String slug;
    public final String ownerScreenName;

    public TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    public Uri.Builder path(Uri.Builder base) {
        return base.appendEncodedPath("lists/statuses.json").appendQueryParameter("slug", slug)
                .appendQueryParameter("owner_screen_name", ownerScreenName);
    }

    public static class Builder {
        public String slug;
        public String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
