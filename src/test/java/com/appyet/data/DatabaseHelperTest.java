/*
 * Checks the app database's feed-item queries against three items inserted before each test,
 * covering sort orders and paging, hiding read items, soft deletion and its undo, text search, a
 * starred-item query and unsubscribing a module. Every query and setter goes through the
 * Robolectric application's db and settings. A setting changed partway through a test therefore
 * governs every query after it in that test.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    public ApplicationContext app;
    public FeedItem a;
    public FeedItem b;
    public FeedItem c;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Dates are milliseconds, so newest first is apple (3000), Cherry (2000), Banana (1000).
        // That is the default order the first assertion expects.
        a = insert(1L, "Banana", 1000);
        b = insert(1L, "apple", 3000);
        c = insert(2L, "Cherry", 2000);
    }

    public FeedItem insert(Long feedId, String title, long date) {
        FeedItem item = new FeedItem();
        item.feed = new Feed();
        item.feed.feedId = feedId;
        item.title = title;
        // The title doubles as the guid, so the three items get distinct guids. The feed object
        // carries nothing but its id.
        item.guid = title;
        item.pubDate = new Date(date);
        app.db.insertFeedItem(item);
        return item;
    }

    public static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void sortOrderAndPaging() {
        assertEquals(Arrays.asList("apple", "Cherry", "Banana"), titles(app.db.getAllFeedItems(50, 0)));
        // A one-item page that skips the first item yields the second in date order, Cherry.
        assertEquals(Arrays.asList("Cherry"), titles(app.db.getAllFeedItems(1, 1)));
        app.settings.setSortOrder(1);
        // Sort order 1 reverses the dates: Banana (1000), Cherry (2000), apple (3000).
        assertEquals(Arrays.asList("Banana", "Cherry", "apple"), titles(app.db.getModuleFeedItems(1L, 50, 0)));
        app.settings.setSortOrder(2);
        // Sort order 2 sorts by title without regard to case. A case-sensitive order would put
        // apple after Cherry.
        assertEquals(Arrays.asList("apple", "Banana", "Cherry"), titles(app.db.getAllFeedItems(50, 0)));
    }

    @Test
    public void hideReadLeavesReadRowsOut() {
        app.db.setFeedItemRead(b, true);
        // Reading an item does not drop it from the list until hideRead is set.
        assertEquals(3, app.db.getAllFeedItems(50, 0).size());
        app.settings.setHideRead(true);
        assertEquals(Arrays.asList("Cherry", "Banana"), titles(app.db.getAllFeedItems(50, 0)));
        assertEquals(2, app.db.getUnreadCount(1L));
    }

    @Test
    public void deleteAndUndo() {
        app.db.setFeedItemDeleted(a, true);
        assertEquals(Arrays.asList("apple", "Cherry"), titles(app.db.getAllFeedItems(50, 0)));
        app.db.setFeedItemDeleted(a, false);
        assertEquals(3, app.db.getAllFeedItems(50, 0).size());
        // The null entry is passed over, so the returned count is 2, one each for a and b. An
        // empty search then matches every item not deleted.
        assertEquals(2, app.db.setFeedItemsDeleted(Arrays.asList(null, a, b), true));
        assertEquals(Arrays.asList("Cherry"), titles(app.db.searchFeedItems("", 50, 0)));
        app.db.setFeedItemsDeleted(Arrays.asList(a, b), false);
        // The search matches inside titles: "ana" finds Banana only.
        assertEquals(Arrays.asList("Banana"), titles(app.db.searchFeedItems("ana", 50, 0)));
    }

    @Test
    public void feedQueryConditionAndUnsubscribedModules() {
        app.db.setFeedItemStar(c.getFeedItemId(), true);
        assertEquals(Arrays.asList("Cherry"), titles(app.feedQueryManager.getFeedItems(app.db.getModule(4), 50, 0)));
        // The condition is passed as raw column text, so it marks every starred item read, which
        // here is only c.
        app.db.markReadByQuery("IsStar = 1");
        assertEquals(0, app.db.getUnreadCount(3L));
        assertEquals(2, app.db.getUnreadCount(1L));

        app.db.setModuleSubscribed(1L, false);
        assertEquals(0, app.db.getAllFeedItems(50, 0).size());
        // The null entry is skipped. While the module is unsubscribed, the rows can still be
        // reloaded until cleanUp removes them.
        assertEquals(3, app.db.reloadFeedItems(Arrays.asList(a, null, b, c)).size());
        app.db.cleanUp();
        assertEquals(0, app.db.getModuleFeeds(1).size());
        assertEquals(0, app.db.reloadFeedItems(Arrays.asList(a, b, c)).size());
    }
}
