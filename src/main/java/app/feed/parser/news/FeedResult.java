package app.feed.parser.news;

import com.appyet.data.Feed;

/**
 * What a parse gave: Success with the feed, NoChange (HTTP 304) or Failed.
 */
public class FeedResult {
    public enum Status {
        Success, Failed, NoChange
    }

    public Status status;
    public Feed feed;

    public FeedResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
