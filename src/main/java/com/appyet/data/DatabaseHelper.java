/*
 * Keeps modules, feeds and articles in SQLite and maps rows to Module, Feed and FeedItem objects.
 * fill seeds modules and feeds from the metadata; syncs add articles through getFeedItemGuids and
 * insertFeedItem; screens page through articles with the query methods, which go through
 * queryFeedItems and readFeedItems. queryFeedItems reads the hide-read and sort settings through
 * app on each call, so the settings manager must exist before any article query. Id lists become
 * IN clauses built by placeholders and strings, with the ids bound as strings.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.feed.model.FeedGroup;

/**
 * The app's SQLite database: tables Module, Feed and FeedItem. Article queries leave deleted rows
 * out, and read rows too while the hide-read setting is on, and sort by the sort-order setting.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Indexed by the sort-order setting: 0 newest first, 1 oldest first, both breaking ties on
     * equal dates by FeedItemId, 2 by title ignoring case; any other index throws.
     */
    public static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC"};
    /**
     * Limits a query to articles of feeds whose module is subscribed.
     */
    public static final String SUBSCRIBED_FEEDS = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1))";
    public ApplicationContext app;

    public DatabaseHelper(ApplicationContext app) {
        // Opens app.db at schema version 1; onCreate runs only when the file does not exist yet.
        super(app, "app.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IsSubscribed defaults to 1, so modules added by fill start subscribed.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, LastModified TEXT)");
        // UNIQUE (FeedId, Guid) lets insertFeedItem ignore an article a feed already has;
        // AUTOINCREMENT keeps the ids of removed rows from being handed out again.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, Guid TEXT, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, ImageLink TEXT, "
                + "IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    /**
     * The schema has one version so far: there is nothing to upgrade from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds the metadata's modules and feeds that the database does not hold yet, keeping their
     * ids; rows already there (and their subscription) stay as they are.
     */
    public void fill(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        for (MetadataModule module : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            // The metadata's ids become the primary key, so the metadata's feed rows can name
            // their module by ModuleId.
            values.put("ModuleId", module.Id);
            values.put("Guid", module.Guid);
            values.put("Name", module.Name);
            values.put("Type", module.Type);
            values.put("Layout", module.Layout);
            values.put("JsonData", module.JsonData);
            db.insertWithOnConflict("Module", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", feed.Id);
            values.put("ModuleId", feed.ModuleId);
            values.put("Guid", feed.Guid);
            values.put("Title", feed.Title);
            values.put("Link", feed.Link);
            db.insertWithOnConflict("Feed", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Subscribed modules only, in ModuleId order.
     */
    public List<Module> getModules() {
        return queryModules("IsSubscribed = 1", new String[0]);
    }

    /**
     * Looks a module up whatever its subscription; null when no row has the id.
     */
    public Module getModule(long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * where is pasted into the SQL as it is; its ? marks take args in order.
     */
    public List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE " + where + " ORDER BY ModuleId", args)) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.moduleId = c.getLong(0);
                module.guid = c.getString(1);
                module.name = c.getString(2);
                module.type = c.getString(3);
                module.layout = c.getString(4);
                module.jsonData = c.getString(5);
                modules.add(module);
            }
        }
        return modules;
    }

    public void setModuleLayout(long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Only the flag changes; the module's feeds and articles stay until cleanUp.
     */
    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues values = new ContentValues();
        values.put("IsSubscribed", subscribed ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Drops the feeds and articles of unsubscribed modules.
     */
    public void cleanUp() {
        // Articles go first, because they are found through the Feed rows that the second
        // statement removes.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)");
    }

    public List<Feed> getFeeds() {
        // Feeds of subscribed modules, in FeedId order.
        return queryFeeds("ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)", new String[0]);
    }

    /**
     * All feeds of one module, subscribed or not.
     */
    public List<Feed> getModuleFeeds(long moduleId) {
        return queryFeeds("ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> queryFeeds(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        // Columns are read by position, so their order must match this SELECT.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, LastModified FROM Feed WHERE " + where + " ORDER BY FeedId", args)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.feedId = c.getLong(0);
                feed.moduleId = c.getLong(1);
                feed.guid = c.getString(2);
                feed.title = c.getString(3);
                feed.link = c.getString(4);
                feed.imageLink = c.getString(5);
                feed.lastModified = c.getString(6);
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Keeps what a fetch learned of the feed: its title and image when it has them, and the
     * Last-Modified header for the next conditional fetch.
     */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        if (feed.title != null) values.put("Title", feed.title);
        if (feed.imageLink != null) values.put("ImageLink", feed.imageLink);
        // Written even when null, which clears the stored value.
        values.put("LastModified", feed.lastModified);
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.feedId)});
    }

    /**
     * The feed ids of a module: its own feeds, or for a FeedGroup module the feeds of its group.
     */
    public List<Long> getModuleFeedIds(Long moduleId) {
        // A missing module falls through to the feed query, which gives an empty list.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.type)) {
            // A FeedGroup module keeps its feed ids in the JsonData column; the list is returned
            // as parsed and may be null when the JSON has none, which getUnreadCount and
            // markModuleRead check.
            FeedGroup group = new Gson().fromJson(module.jsonData, FeedGroup.class);
            return group.feedIds;
        }
        List<Long> ids = new ArrayList<>();
        for (Feed feed : getModuleFeeds(moduleId)) {
            ids.add(feed.feedId);
        }
        return ids;
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // Uses the module's own Feed rows only, not a FeedGroup's list.
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", Collections.singletonList(String.valueOf(moduleId)), limit, offset);
    }

    public List<FeedItem> getFeedGroupFeedItems(FeedGroup group, long limit, long offset) {
        // One ? per id: three ids give FeedId IN (?,?,?).
        return queryFeedItems("FeedId IN (" + placeholders(group.feedIds.size()) + ")", strings(group.feedIds), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // A null condition leaves only the deleted, subscription and hide-read filters.
        return queryFeedItems(null, new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % so it matches anywhere in the title or description; a % or _
        // inside the term also acts as a wildcard. The same pattern is bound twice, once per ?.
        String like = "%" + term + "%";
        List<String> args = new ArrayList<>();
        args.add(like);
        args.add(like);
        return queryFeedItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    /**
     * Articles matching a WHERE condition given by the code or the metadata, limited to the ids
     * of the list when one is given.
     */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        // Without an id list the condition alone decides.
        if (ids == null) {
            return queryFeedItems(where, new ArrayList<>(), limit, offset);
        }
        // The condition is bracketed so an OR inside it cannot slip past the id filter: A OR B
        // becomes (A OR B) AND FeedItemId IN (?,?).
        return queryFeedItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), limit, offset);
    }

    /**
     * The database's copies of the given articles (null rows skipped).
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        // Unlike queryFeedItems this adds no filters, so deleted, read and unsubscribed articles
        // come back too, in database order rather than the list's.
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.feedItemId != null) ids.add(String.valueOf(item.feedItemId));
        }
        List<FeedItem> result = new ArrayList<>();
        // Ids are queried at most 500 at a time; 1200 ids run queries of 500, 500 and 200, and the
        // results are joined.
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            result.addAll(readFeedItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(chunk.size()) + ")", chunk.toArray(new String[0])));
        }
        return result;
    }

    public List<FeedItem> queryFeedItems(String where, List<String> args, long limit, long offset) {
        // Deleted rows and unsubscribed feeds are always left out; the caller's condition is added
        // after these filters.
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND " + SUBSCRIBED_FEEDS);
        // Settings are read on every call, so a change applies to the next page loaded.
        if (app.settings.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        if (where != null) {
            // Bracketed so an OR in the condition does not escape the filters before it.
            sql.append(" AND (").append(where).append(")");
        }
        sql.append(" ORDER BY ").append(SORT_ORDERS[app.settings.getSortOrder()]).append(" LIMIT ? OFFSET ?");
        // Bound values follow the order of the ? marks: the condition's arguments first, then
        // limit and offset; limit 20 with offset 40 gives the third page of 20.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return readFeedItems(sql.toString(), all.toArray(new String[0]));
    }

    /**
     * Reads columns by name, so any query selecting all FeedItem columns works; each item gets a
     * Feed holding only its id.
     */
    public List<FeedItem> readFeedItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.feedItemId = c.getLong(c.getColumnIndexOrThrow("FeedItemId"));
                item.feed = new Feed();
                item.feed.feedId = c.getLong(c.getColumnIndexOrThrow("FeedId"));
                item.title = c.getString(c.getColumnIndexOrThrow("Title"));
                item.link = c.getString(c.getColumnIndexOrThrow("Link"));
                item.description = c.getString(c.getColumnIndexOrThrow("Description"));
                int pubDate = c.getColumnIndexOrThrow("PubDate");
                // PubDate holds milliseconds since the epoch, as insertFeedItem stores them;
                // nullable columns map to null rather than 0.
                item.pubDate = c.isNull(pubDate) ? null : new Date(c.getLong(pubDate));
                item.guid = c.getString(c.getColumnIndexOrThrow("Guid"));
                item.enclosureLink = c.getString(c.getColumnIndexOrThrow("EnclosureLink"));
                item.enclosureType = c.getString(c.getColumnIndexOrThrow("EnclosureType"));
                int length = c.getColumnIndexOrThrow("EnclosureLength");
                item.enclosureLength = c.isNull(length) ? null : c.getLong(length);
                int duration = c.getColumnIndexOrThrow("EnclosureDuration");
                item.enclosureDuration = c.isNull(duration) ? null : c.getInt(duration);
                int position = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                item.enclosureCurrentPosition = c.isNull(position) ? null : c.getInt(position);
                item.imageLink = c.getString(c.getColumnIndexOrThrow("ImageLink"));
                // Flags are stored as 1 or 0; only 1 counts as true.
                item.isRead = c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1;
                item.isStar = c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1;
                item.isDeleted = c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Unread, undeleted articles of a module's feeds.
     */
    public int getUnreadCount(Long moduleId) {
        // Counts unread rows whatever the module's subscription and the hide-read setting; no feed
        // ids gives 0 without a query.
        List<Long> feedIds = getModuleFeedIds(moduleId);
        if (feedIds == null || feedIds.isEmpty()) {
            return 0;
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN (" + placeholders(feedIds.size()) + ")", strings(feedIds).toArray(new String[0]))) {
            // COUNT(*) always yields one row, so moveToFirst succeeds.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * The guids of a feed's stored articles, deleted ones included, so a sync adds no duplicates.
     */
    public Set<String> getFeedItemGuids(Long feedId) {
        Set<String> guids = new HashSet<>();
        // A null guid goes into the set as null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT Guid FROM FeedItem WHERE FeedId = ?", new String[]{String.valueOf(feedId)})) {
            while (c.moveToNext()) {
                guids.add(c.getString(0));
            }
        }
        return guids;
    }

    public void insertFeedItem(FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("FeedId", item.feed.feedId);
        values.put("Title", item.title);
        values.put("Link", item.link);
        values.put("Description", item.description);
        // Stored as milliseconds; a null date stays NULL.
        values.put("PubDate", item.pubDate == null ? null : item.pubDate.getTime());
        values.put("Guid", item.guid);
        values.put("EnclosureLink", item.enclosureLink);
        values.put("EnclosureType", item.enclosureType);
        values.put("EnclosureLength", item.enclosureLength);
        values.put("EnclosureDuration", item.enclosureDuration);
        values.put("ImageLink", item.imageLink);
        // The new row id, or -1 when the feed already has the guid and the insert is ignored.
        // IsRead, IsStar and IsDeleted start at 0 and the playback position at NULL.
        item.feedItemId = getWritableDatabase().insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setFeedItemStar(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setFeedItemRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, item.feedItemId);
    }

    public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
        // A null position is stored as NULL.
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /**
     * Flag true deletes the article, false restores it (undo).
     */
    public void setFeedItemDeleted(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, item.feedItemId);
    }

    /**
     * All updates share one transaction, so a failure undoes the whole batch; the count is the
     * non-null items handled, not rows changed.
     */
    public int setFeedItemsDeleted(List<FeedItem> items, boolean deleted) {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null) continue;
                setFeedItemDeleted(item, deleted);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void markModuleRead(Long moduleId) {
        List<Long> feedIds = getModuleFeedIds(moduleId);
        if (feedIds == null || feedIds.isEmpty()) return;
        // Marks every article of the module's feeds, deleted ones included.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (" + placeholders(feedIds.size()) + ")", strings(feedIds).toArray());
    }

    /**
     * Marks read the articles of a metadata WHERE condition, used as given.
     */
    public void markReadByQuery(String query) {
        // The condition is appended as it is, with no bound arguments.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    /**
     * Each item is its own update, outside any transaction; null entries are skipped.
     */
    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) setFeedItemRead(item, true);
        }
    }

    /**
     * Writes one FeedItem column by id; a null value stores NULL.
     */
    public void update(String column, Integer value, Long feedItemId) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * Comma-separated ? marks: 0 gives an empty string, 1 gives ?, 3 gives ?,?,?.
     */
    public static String placeholders(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(i == 0 ? "?" : ",?");
        }
        return s.toString();
    }

    /**
     * Ids as strings for binding, in the same order; a null id becomes the text null.
     */
    public static List<String> strings(List<Long> ids) {
        List<String> result = new ArrayList<>();
        for (Long id : ids) {
            result.add(String.valueOf(id));
        }
        return result;
    }
}
