package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Stands in for Twitter Kit's Timeline (not served here): a source of items, newest first.
 */
public interface Timeline<T> {
    List<T> load() throws Exception;
}
