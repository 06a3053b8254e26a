package com.twitter.sdk.android.tweetui;

import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Part of the Twitter Kit stand-in (not served here): a timeline read as JSON from the
 * timeline service at Twitter's address, with the app's consumer key.
 */
public abstract class TweetTimeline implements Timeline<Tweet> {
    /**
     * The request's path and query below the service's address.
     */
    public abstract Uri.Builder path(Uri.Builder base);

    @Override
    public List<Tweet> load() throws Exception {
        Twitter twitter = Twitter.getInstance();
        URL url = new URL(path(Uri.parse(twitter.apiUrl).buildUpon()).build().toString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + twitter.config.authConfig.consumerKey + "\"");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new TwitterException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                        .fromJson(reader, new TypeToken<List<Tweet>>() { }.getType());
            }
        } finally {
            connection.disconnect();
        }
    }
}
