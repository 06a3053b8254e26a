package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;
import app.feed.parser.news.FeedResult;
import app.feed.parser.news.NewsFeedAtomBuilder;
import app.feed.parser.news.NewsFeedRdfBuilder;
import app.feed.parser.news.NewsFeedRssBuilder;

/**
 * Fetches subscribed feeds in the background, one sync after another, stores their new articles
 * and broadcasts the app's refresh action when a sync ends.
 */
public class SyncManager {
    public static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    public ApplicationContext app;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public AtomicInteger activeCount = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Syncs one module's feeds; force fetches them even when the server reports no change.
     */
    public Future<?> syncModule(long moduleId, boolean force) {
        return sync(() -> app.db.getModuleFeeds(moduleId), force);
    }

    public Future<?> syncAll(boolean force) {
        return sync(() -> app.db.getFeeds(), force);
    }

    public Future<?> sync(Callable<List<Feed>> feeds, boolean force) {
        activeCount.incrementAndGet();
        return executor.submit(() -> {
            try {
                for (Feed feed : feeds.call()) {
                    syncFeed(feed, force);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                activeCount.decrementAndGet();
                app.sendBroadcast(new Intent(app.refreshAction).setPackage(app.getPackageName()));
            }
        });
    }

    /**
     * Reads the feed as RSS, then Atom, then RDF, and stores the articles not stored yet.
     * Returns how many were new.
     */
    public int syncFeed(Feed feed, boolean force) {
        if (force) {
            feed.lastModified = null;
        }
        FeedResult result = new NewsFeedRssBuilder(app).parse(feed);
        if (result.getStatus() == FeedResult.Status.Failed) {
            result = new NewsFeedAtomBuilder(app).parse(feed);
        }
        if (result.getStatus() == FeedResult.Status.Failed) {
            result = new NewsFeedRdfBuilder(app).parse(feed);
        }
        if (result.getStatus() != FeedResult.Status.Success) {
            return 0;
        }
        for (FeedItem item : feed.getFeedItems()) {
            prepareFeedItem(feed, item);
        }
        int added = processFeedItems(feed.getFeedItems(), true);
        app.db.updateFeed(feed);
        return added;
    }

    /**
     * Ties a parsed article to its feed and fills what the document left out: the guid (link,
     * else title), the date (now) and the image (the first img of the description).
     */
    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.feed = feed;
        if (item.title == null) {
            item.title = "";
        }
        if (item.guid == null) {
            item.guid = (item.link != null) ? item.link : item.title;
        }
        if (item.pubDate == null) {
            item.pubDate = new Date();
        }
        if (item.imageLink == null && item.description != null) {
            Matcher matcher = IMAGE.matcher(item.description);
            if (matcher.find()) {
                item.imageLink = matcher.group(1);
            }
        }
    }

    /**
     * Puts the articles newest first and, when store is set, adds those whose guid their feed
     * does not hold yet, flagged New. Returns how many were added.
     */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        Collections.sort(items, (a, b) -> b.pubDate.compareTo(a.pubDate));
        if (!store) {
            return 0;
        }
        int added = 0;
        Map<Long, Set<String>> guids = new HashMap<>();
        for (FeedItem item : items) {
            Long feedId = item.feed.feedId;
            if (!guids.containsKey(feedId)) {
                guids.put(feedId, app.db.getFeedItemGuids(feedId));
            }
            if (guids.get(feedId).add(item.guid)) {
                app.db.insertFeedItem(item);
                item.setFlag(FeedItem.FlagEnum.New);
                added++;
            }
        }
        return added;
    }
}
