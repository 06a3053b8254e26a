package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Twitter Kit's TweetTimelineListAdapter (not served here): a ListView adapter
 * showing each tweet's author and text in the view style. Building it loads the timeline (the
 * action callback hears of the load's success or failure); refresh loads it again.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    public final Context context;
    public final Timeline<Tweet> timeline;
    public final int styleResId;
    public final Callback<Tweet> actionCallback;
    public List<Tweet> tweets = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TweetTimelineListAdapter(Builder builder) {
        context = builder.context;
        timeline = builder.timeline;
        styleResId = builder.styleResId;
        actionCallback = builder.actionCallback;
        // Twitter Kit's adapter loads its timeline asynchronously. This stub instead loads it on
        // the constructing thread and blocks until the HTTP request ends. Only the delivery of the
        // outcome is posted to the main looper.
        Object outcome = load();
        mainHandler.post(() -> deliver(outcome, null));
    }

    /**
     * The timeline's tweets, or the TwitterException the load ended with.
     */
    public Object load() {
        try {
            return timeline.load();
        } catch (Exception ex) {
            return new TwitterException(String.valueOf(ex.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    public void deliver(Object outcome, Callback<TimelineResult<Tweet>> callback) {
        if (outcome instanceof TwitterException) {
            if (actionCallback != null) actionCallback.failure((TwitterException) outcome);
            if (callback != null) callback.failure((TwitterException) outcome);
            return;
        }
        tweets = (List<Tweet>) outcome;
        notifyDataSetChanged();
        // Here the action callback hears each load's outcome and is given the first tweet, or null
        // when the list is empty. In Twitter Kit it is told of actions on tweets, such as likes.
        if (actionCallback != null) actionCallback.success(new Result<>(tweets.isEmpty() ? null : tweets.get(0)));
        if (callback != null) callback.success(new Result<>(new TimelineResult<>(tweets)));
    }

    public void refresh(Callback<TimelineResult<Tweet>> callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                return load();
            }

            @Override
            protected void onPostExecute(Object outcome) {
                deliver(outcome, callback);
            }
        }.execute();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(context);
                text.setTextAppearance(styleResId);
                row.addView(text);
            }
        }
        Tweet tweet = tweets.get(position);
        ((TextView) row.getChildAt(0)).setText(tweet.user.name + " @" + tweet.user.screenName);
        ((TextView) row.getChildAt(1)).setText(tweet.text);
        return row;
    }

    public static class Builder {
        public final Context context;
        public Timeline<Tweet> timeline;
        public int styleResId;
        public Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(this);
        }
    }
}
