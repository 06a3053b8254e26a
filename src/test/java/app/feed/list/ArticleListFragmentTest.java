/*
 * Drives MainActivity's article list under Robolectric against a local stub feed server. setUp
 * starts the app and forces a full sync, start launches MainActivity with an intent and waits for
 * a further sync, and open picks a navigation entry by its label. Helpers then read the list
 * fragment's adapter and laid-out rows, skipping the null placeholders the adapter mixes in, and
 * compare them with database queries. The tests cover paging, layouts, module kinds, search,
 * previews, refresh, item and options menus, downloads and undo.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.appyet.Screens.find;
import static com.appyet.Screens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.Screens;
import com.appyet.StubServer;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.cool.tv.online.ro.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.feed.list.adapter.FeedItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class ArticleListFragmentTest {
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Screens.start();
        // force clears each feed's lastModified, so every stub feed is fetched and parsed; the
        // 60-second timeout keeps a stuck sync from hanging the run.
        app.syncManager.syncAll(true).get(60, TimeUnit.SECONDS);
    }

    public MainActivity start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // SyncManager runs syncs one at a time on a single thread, so once this sync ends, any
        // sync queued earlier during launch has ended too.
        app.syncManager.syncAll(false).get(60, TimeUnit.SECONDS);
        idle();
        return activity;
    }

    public ArticleListFragment list() {
        // Looked up anew on each call because a module switch or a search can put a different
        // fragment under this tag.
        return (ArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    public void open(String module) {
        for (int i = 0; i < activity.navigationAdapter.getCount(); i++) {
            // Matches by prefix, so extra text after the label does not matter. The first matching
            // entry wins, and no match fails the test with the label as message.
            if (activity.navigationAdapter.getItem(i).startsWith(module)) {
                activity.onNavigationItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError(module);
    }

    public static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            // Null entries are placeholders, not articles, so only real articles are counted.
            if (item != null) titles.add(item.getTitle());
        }
        return titles;
    }

    public static List<Integer> nulls(List<FeedItem> items) {
        // Returns the indexes of the placeholders, which the tests check for spacing.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) positions.add(i);
        }
        return positions;
    }

    /** The titles of the article rows laid out on screen. */
    public List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Only rows currently laid out are children, so this reflects the screen, not the whole
        // adapter; rows without a title view, such as placeholders, are skipped.
        for (int i = 0; i < list().recyclerView.getChildCount(); i++) {
            TextView title = list().recyclerView.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void moduleListSpacesPlaceholdersAndLoadsTheNextPageOnScroll() throws Exception {
        start(new Intent());
        open("News");
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        FeedItemAdapter adapter = list().adapter;
        // The first page holds 50 articles; with the six placeholders below, that makes 56
        // entries.
        assertEquals(50, titles(adapter.getItems()).size());
        // Placeholders sit at 0 and 2, then every 11 entries (2+11=13, 24, 35, 46), which leaves
        // ten articles between each pair after the second.
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46), nulls(adapter.getItems()));
        // Entry 0 has no title view, so the first shown title is entry 1, which must be module 1's
        // first stored article.
        assertEquals(app.db.getModuleFeedItems(1L, 1, 0).get(0).getTitle(), shownTitles().get(0));
        GridLayoutManager manager = (GridLayoutManager) list().recyclerView.getLayoutManager();
        // Entry 2, a placeholder, takes a single span, unlike entry 0, which spans the full row.
        assertEquals(1, manager.getSpanSizeLookup().getSpanSize(2));

        // Reaching the last entry makes the list load further pages until the module has no more.
        list().recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        idle();
        int stored = app.db.getModuleFeedItems(1L, 1000, 0).size();
        assertEquals(stored, titles(adapter.getItems()).size());
        // A set of titles as large as the list proves no page was appended twice.
        assertEquals(stored, new java.util.HashSet<>(titles(adapter.getItems())).size());
        List<Integer> nulls = nulls(adapter.getItems());
        // From the third placeholder on, the spacing stays 11 entries across page boundaries.
        for (int i = 2; i < nulls.size(); i++) {
            assertEquals(11, nulls.get(i) - nulls.get(i - 1));
        }
    }

    @Test
    public void aLayoutSwitchAfterSomePagesGoesOnWithTheNextArticles() throws Exception {
        // older articles than the feed's, for a third page
        com.appyet.data.Feed feed = app.db.getModuleFeeds(1).get(0);
        // pubDate values of i × 1000 ms fall at the start of the epoch, so newest-first order puts
        // these 60 after every synced article; the distinct guids keep all of them.
        for (int i = 1; i <= 60; i++) {
            FeedItem item = new FeedItem();
            item.feed = feed;
            item.title = "Old story " + i;
            item.guid = "old-" + i;
            item.pubDate = new java.util.Date(1000L * i);
            app.db.insertFeedItem(item);
        }
        start(new Intent());
        open("News");
        list().recyclerView.scrollToPosition(list().adapter.getItemCount() - 1);
        idle();
        // The layout switch comes after two pages are loaded, so the new layout must continue from
        // there rather than restart or skip.
        list().onLayoutSelected("LIST");
        idle();
        list().recyclerView.scrollToPosition(list().adapter.getItemCount() - 1);
        idle();
        // Matching the full database order proves nothing was dropped or repeated across the
        // switch.
        assertEquals(titles(app.db.getModuleFeedItems(1L, 1000, 0)), titles(list().adapter.getItems()));
    }

    @Test
    public void eachLayoutFamilyGetsItsRowsAndSpans() throws Exception {
        start(new Intent());
        open("News");
        // Each row gives a layout name, the item layout resource it must use and its span count.
        Object[][] layouts = {
                {"LIST", R.layout.feeditem_list_item_classic_rich, 1},
                {"LIST_RICH", R.layout.feeditem_list_item_classic_rich_ex, 1},
                {"GRID", R.layout.feeditem_grid_item_classic_simple, 3},
                {"GRID_COMPACT", R.layout.feeditem_grid_item_classic_simple_compact, 3},
                {"TILE", R.layout.feeditem_tile_item_classic_simple, 2},
                {"CARD_MAGAZINE", R.layout.feeditem_list_item_classic_mg_card_light, 1},
                {"CARD_MAGAZINE_X2", R.layout.feeditem_list_item_classic_mg_card_light, 2},
                {"CARD_MAGAZINE_X3", R.layout.feeditem_list_item_classic_mg_card_x3_light, 3},
                {"CARD_MAGAZINE_FLAT", R.layout.feeditem_list_item_classic_mg_card_flat_light, 1},
                {"CARD_MAGAZINE_FLAT_X3", R.layout.feeditem_list_item_classic_mg_card_flat_x3_light, 3},
                {"CARD_FLAT", R.layout.feeditem_list_item_classic_nice_flat_stroke, 1},
                {"CLASSIC", R.layout.feeditem_list_item_classic_nice, 1},
        };
        for (Object[] layout : layouts) {
            list().onLayoutSelected((String) layout[0]);
            idle();
            FeedItemAdapter adapter = list().adapter;
            GridLayoutManager manager = (GridLayoutManager) list().recyclerView.getLayoutManager();
            assertEquals((String) layout[0], layout[1], adapter.layoutId);
            assertEquals((String) layout[0], layout[2], manager.getSpanCount());
            // In every layout, entry 0 spans the full width.
            assertEquals(manager.getSpanCount(), manager.getSpanSizeLookup().getSpanSize(0));
            // Entry 1 is an article, so its view type is the layout resource itself.
            assertEquals(layout[1], adapter.getItemViewType(1));
            assertTrue(layout[0].toString(), shownTitles().size() > 0);
        }
        // grids put a placeholder every five rows of three
        list().onLayoutSelected("GRID");
        // With three spans, placeholders follow 0 and 4 every 16 entries: 15 articles (five rows
        // of three), then one placeholder, giving 20, 36 and 52.
        assertEquals(Arrays.asList(0, 4, 20, 36, 52), nulls(list().adapter.getItems()));
    }

    @Test
    public void allFeedGroupFeedQueryAndDownloadLists() throws Exception {
        start(new Intent());
        // With no module chosen, the list starts on All, whose first row is the newest article
        // over all feeds.
        assertEquals(app.db.getAllFeedItems(1, 0).get(0).getTitle(), shownTitles().get(0));
        assertTrue(titles(list().adapter.getItems()).size() >= 50);
        open("Tech and Shows");
        // This module shows articles of more than one feed: 17 in all, tech notes and episodes
        // together.
        assertEquals(17, titles(list().adapter.getItems()).size());
        assertTrue(titles(list().adapter.getItems()).containsAll(Arrays.asList("Tech note 12", "Episode 5")));

        FeedItem episode = app.db.getModuleFeedItems(2L, 1, 0).get(0);
        // Starring this one article makes it the only entry Starred may list.
        app.db.setFeedItemStar(episode.getFeedItemId(), true);
        open("Starred");
        assertEquals(Arrays.asList(episode.getTitle()), titles(list().adapter.getItems()));

        // Starts a download straight through the tracker, keyed by the media URL, so Downloads can
        // be checked without going through the item menu.
        com.appyet.exoplayer.ExoDownLoadManger.getSingle().getExoDownloadTracker().download(null, episode.getFeedItemId().toString(),
                episode.getTitle(), episode.getMediaUrl(), "mp3", null);
        open("Downloads");
        assertEquals(Arrays.asList(episode.getTitle()), titles(list().adapter.getItems()));
    }

    @Test
    public void searchSavesTheQueryListsResultsAndASuggestionSearchesAgain() throws Exception {
        start(new Intent());
        open("News");
        ArticleListFragment news = list();
        // Submitting a query shows the results and saves the query as a recent suggestion.
        news.onQueryTextSubmit("story 42");
        idle();
        assertEquals(Arrays.asList("News story 42"), titles(list().adapter.getItems()));
        assertEquals("story 42", activity.getSupportActionBar().getTitle().toString());
        // SearchRecentSuggestionsProvider matches the first selection argument anywhere inside the
        // saved queries, so "story" finds "story 42".
        android.database.Cursor saved = app.getContentResolver().query(Uri.parse("content://com.cool.tv.online.ro.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{"story"}, null);
        assertTrue(saved.moveToFirst());
        assertEquals("story 42", saved.getString(saved.getColumnIndex(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));

        // The search view lists the saved queries; a tap on one searches for it again.
        ArticleListFragment results = list();
        // The adapter is set by hand over the saved cursor, so onSuggestionClick(0) has a row to
        // read.
        results.searchView.setSuggestionsAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(activity,
                android.R.layout.simple_list_item_1, saved, new String[0], new int[0], 0));
        results.onSuggestionClick(0);
        idle();
        assertEquals("story 42", list().searchTerm);
        assertEquals(Arrays.asList("News story 42"), titles(list().adapter.getItems()));

        // A fresh launch with ACTION_SEARCH searches at once; "note 1" matches notes 12, 11, 10
        // and 1, newest first.
        start(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "note 1"));
        assertEquals(Arrays.asList("Tech note 12", "Tech note 11", "Tech note 10", "Tech note 1"), titles(list().adapter.getItems()));
    }

    @Test
    public void previewOfRssAtomAndRdfAddresses() throws Exception {
        // One stub path per feed format, each paired with a title that feed must contain.
        String[][] previews = {{"news.rss", "News story 60"}, {"tech.atom", "Tech note 12"}, {"world.rdf", "World report 8"}};
        for (String[] preview : previews) {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.BASE + "/feeds/" + preview[0])));
            assertTrue(titles(list().adapter.getItems()).contains(preview[1]));
            // A preview belongs to no module, so the title is the address's host.
            assertEquals("localhost", activity.getSupportActionBar().getTitle().toString());
        }
        // After the loop, the list shows only the last preview: the RDF feed with 8 articles.
        assertEquals(8, titles(list().adapter.getItems()).size());
    }

    @Test
    public void previewOfAnAddressThatFailsStaysEmptyThroughARefresh() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(StubServer.BASE + "/feeds/missing.rss")));
        // The failing address yields no articles at launch, and the refresh must not add any;
        // awaitSync waits for the refresh's sync.
        list().onRefresh();
        Screens.awaitSync(app);
        assertEquals(0, list().adapter.getItemCount());
    }

    public boolean layoutOffered() {
        // Rebuilds the options menu so that item visibility reflects the module now open.
        activity.invalidateOptionsMenu();
        idle();
        return activity.toolbar.getMenu().findItem(R.id.menu_layout).isVisible();
    }

    @Test
    public void allAndDownloadsTakeTheirOwnTitleAndOnlyAModuleOffersLayouts() throws Exception {
        // a white action bar takes a grey search icon
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        // The theme is changed before launch, so the toolbar is built with the white bar.
        start(new Intent());
        open("News");
        assertTrue(layoutOffered());
        assertEquals(0xFF757575, Screens.tint(activity.toolbar.getMenu().findItem(R.id.menu_search)));
        open("All");
        // All takes the app's name as its title rather than a module name.
        assertEquals("Cool TV Online", activity.getSupportActionBar().getTitle().toString());
        open("Downloads");
        assertEquals("Downloads", activity.getSupportActionBar().getTitle().toString());
        assertFalse(layoutOffered());
    }

    @Test
    public void rowsFromTheSharedPoolShowTheListThatBindsThem() throws Exception {
        start(new Intent());
        open("News");
        // the layout of "All", so that its rows pass through the shared pool
        list().onLayoutSelected("CLASSIC");
        idle();
        open("All");
        // Checks positions 1 and 3. Each must show the " · " feed line of All's binding, even
        // though its view may come from the pool that News filled.
        for (int i = 1; i < 4; i += 2) {
            TextView feed = list().recyclerView.getLayoutManager().findViewByPosition(i).findViewById(R.id.feeditem_feed);
            assertTrue(feed.getText().toString(), feed.getText().toString().contains(" · "));
        }
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndNewArticlesAppear() throws Exception {
        start(new Intent());
        open("News");
        String title = "Breaking " + System.nanoTime();
        // The stub server adds an article with a unique title to the news feed, answering 200 on
        // success.
        assertEquals(200, StubServer.post("/feeds/news.rss", "{\"title\": \"" + title + "\", \"description\": \"New.\"}"));

        list().onRefresh();
        // onRefresh queues a sync, and this sync is queued behind it; on the single sync thread,
        // its end means the refresh's sync has ended too.
        app.syncManager.syncAll(false).get(60, TimeUnit.SECONDS);
        idle();
        // Newest first, the posted article leads both the adapter and the screen.
        assertEquals(title, titles(list().adapter.getItems()).get(0));
        assertEquals(title, shownTitles().get(0));
    }

    @Test
    public void tappingAnArticleOpensItsLink() throws Exception {
        start(new Intent());
        open("News");
        // Child 1 is the first article row, child 0 being the placeholder.
        View row = list().recyclerView.getChildAt(1);
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(list().adapter.getItem(1).link, opened.getDataString());
    }

    public void click(String text) {
        Screens.click(activity, text);
    }

    public void longPress(int position) {
        list().recyclerView.getLayoutManager().findViewByPosition(position).performLongClick();
        idle();
    }

    public FeedItem stored(FeedItem item) {
        return app.db.reloadFeedItems(Arrays.asList(item)).get(0);
    }

    public static void await(com.google.android.exoplayer2.offline.Download download, int state) throws Exception {
        // Polls up to 300 times at 20 ms, about six seconds in all, because downloads change state
        // on another thread.
        for (int i = 0; i < 300 && download.state != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, download.state);
    }

    @Test
    public void itemMenuStarsReadsPlaysAndDownloads() throws Exception {
        start(new Intent());
        open("Podcasts");
        FeedItem episode = list().adapter.getItem(1);
        longPress(1);
        assertNull(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
        click("Star / unstar");
        assertTrue(stored(episode).getIsStar());
        assertEquals(View.VISIBLE, list().recyclerView.getLayoutManager().findViewByPosition(1).findViewById(R.id.feeditem_star).getVisibility());
        longPress(1);
        click("Read / unread");
        assertTrue(stored(episode).getIsRead());
        longPress(1);
        click("Played / not played");
        assertEquals(Integer.valueOf(1), stored(episode).getEnclosureCurrentPosition());

        com.appyet.exoplayer.DownloadTracker tracker = com.appyet.exoplayer.ExoDownLoadManger.getSingle().getExoDownloadTracker();
        longPress(1);
        // Before any download, the menu offers Download but not Pause download.
        assertNull(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Pause download"));
        click("Download");
        com.google.android.exoplayer2.offline.Download download = tracker.getDownload(episode.getMediaUrl());
        await(download, com.google.android.exoplayer2.offline.Download.STATE_DOWNLOADING);
        longPress(1);
        click("Pause download");
        // Pausing sets STATE_STOPPED at once, so no polling is needed.
        assertEquals(com.google.android.exoplayer2.offline.Download.STATE_STOPPED, download.state);
        // Advances the main looper a second so that the row's status text updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView status = list().recyclerView.getLayoutManager().findViewByPosition(1).findViewById(R.id.feeditem_status);
        assertEquals("Paused", status.getText().toString());
        longPress(1);
        click("Resume download");
        await(download, com.google.android.exoplayer2.offline.Download.STATE_COMPLETED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        status = list().recyclerView.getLayoutManager().findViewByPosition(1).findViewById(R.id.feeditem_status);
        assertEquals("Downloaded", status.getText().toString());
        longPress(1);
        click("Remove download");
        // Removing drops the download from the tracker altogether.
        assertNull(tracker.getDownload(episode.getMediaUrl()));
    }

    @Test
    public void deleteWithUndoGoToChannelAndTheContextMenu() throws Exception {
        start(new Intent());
        open("News");
        FeedItem story = list().adapter.getItem(1);
        longPress(1);
        click("Delete");
        assertTrue(stored(story).getIsDeleted());
        assertFalse(list().adapter.getItems().contains(story));
        // The snackbar's undo clears the deleted flag and puts the article back at its position.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(stored(story).getIsDeleted());
        assertEquals(story.getTitle(), list().adapter.getItem(1).getTitle());

        // the context menu of a row
        assertTrue(list().recyclerView.getLayoutManager().findViewByPosition(1).showContextMenu());
        idle();
        click("Star / unstar");
        assertTrue(stored(story).getIsStar());

        open("Tech and Shows");
        longPress(1);
        click("Go to channel");
        assertEquals("News", activity.getSupportActionBar().getTitle().toString());
        // One back-stack entry shows that the channel was pushed over the list rather than
        // replacing it.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    public void menu(int id) {
        Screens.menu(activity, id);
    }

    @Test
    public void optionsMenuLayoutPickerAndSortOrder() throws Exception {
        start(new Intent());
        open("News");
        menu(R.id.menu_layout);
        click("Grid");
        // The chosen layout is saved on the module in the database, not just applied to the list.
        assertEquals("GRID", app.db.getModule(1).getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        menu(R.id.menu_sortby);
        click("Oldest first");
        // Oldest first puts the first stub story at the top.
        assertEquals("News story 1", shownTitles().get(0));
    }

    @Test
    public void optionsMenuDeleteMarkReadHideReadAndUnsubscribe() throws Exception {
        start(new Intent());
        open("News");
        int stored = app.db.getModuleFeedItems(1L, 1000, 0).size();
        menu(R.id.menu_delete_all);
        click("YES");
        assertEquals(0, app.db.getModuleFeedItems(1L, 1000, 0).size());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        // Undo restores every article the delete-all removed.
        assertEquals(stored, app.db.getModuleFeedItems(1L, 1000, 0).size());

        menu(R.id.menu_mark_all_read);
        click("OK");
        assertEquals(0, app.db.getUnreadCount(1L));
        menu(R.id.menu_hide_read);
        // With all articles read and hidden, one entry stays in the adapter and the empty view is
        // shown.
        assertEquals(1, list().adapter.getItemCount());
        assertEquals(View.VISIBLE, list().emptyView.getVisibility());
        menu(R.id.menu_show_read);
        assertEquals(50, titles(list().adapter.getItems()).size());

        app.db.setFeedItemRead(list().adapter.getItem(1), false);
        menu(R.id.menu_deleteallread);
        click("YES");
        // Only the one article set back to unread survives deleting all read ones.
        assertEquals(1, app.db.getModuleFeedItems(1L, 1000, 0).size());

        // commit() writes at once, and reload() refreshes the cached flag, so mark-all-read now
        // runs without a dialog.
        app.settings.preferences.edit().putBoolean("IsConfirmMarkAllRead", false).commit();
        app.settings.reload();
        open("Tech and Shows");
        menu(R.id.menu_mark_all_read);
        // Module id 3 is the one opened as Tech and Shows.
        assertEquals(0, app.db.getUnreadCount(3L));
        // "All" marks the articles it shows
        open("All");
        List<FeedItem> shown = new ArrayList<>(list().adapter.getItems());
        menu(R.id.menu_mark_all_read);
        // Re-reads the shown articles from the database so that their read flags are current.
        for (FeedItem item : app.db.reloadFeedItems(shown)) {
            assertTrue(item.getTitle(), item.getIsRead());
        }

        open("News");
        menu(R.id.menu_unsubscribe);
        click("YES");
        assertEquals(0, app.db.getModuleFeeds(1).size());
        // Unsubscribing removes the module's feeds and their articles, which then vanish from All
        // as well.
        assertFalse(titles(app.db.getAllFeedItems(1000, 0)).contains("News story 1"));
    }
}
