package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Stands in for Twitter Kit's TimelineResult (not served here): the items a load gave.
 */
public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
