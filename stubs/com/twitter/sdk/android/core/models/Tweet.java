package com.twitter.sdk.android.core.models;

/**
 * Stands in for Twitter Kit's Tweet model (not served here): a tweet as the timeline service
 * sends it in JSON.
 */
public class Tweet {
    public long id;
    public String text;
    public String createdAt;
    public User user;

    public static class User {
        public String name;
        public String screenName;
    }
}
