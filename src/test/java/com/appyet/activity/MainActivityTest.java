/*
 * Robolectric tests of MainActivity's frame: the toolbar acting as the support action bar, the
 * unread count in a drawer row after each sync, and the mini player bottom sheet that follows
 * playback. Only the sync test starts the local server through Screens.start.
 */
package com.appyet.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.appyet.Screens;
import com.appyet.StubServer;
import com.appyet.context.ApplicationContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.cool.tv.online.ro.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAsActionBarAndContentFrame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        activity.getSupportActionBar().setTitle("Now");
        // A title set on the support action bar shows on the toolbar, which proves the toolbar was
        // installed as the action bar.
        assertEquals("Now", toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.main_content_frame));
    }

    @Test
    public void theDrawerCountsUnreadArticlesWhenEachSyncEnds() throws Exception {
        ApplicationContext app = Screens.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.awaitSync(app);
        // The expected text is built from the database count for id 1L; for example, 12 unread
        // gives "News  (12)", with two spaces.
        int unread = app.db.getUnreadCount(1L);
        assertEquals("News  (" + unread + ")", activity.navigationAdapter.getItem(1));
        // Posting one new item and syncing again must raise the count by exactly one.
        assertEquals(200, StubServer.post("/feeds/news.rss", "{\"title\": \"Counted " + System.nanoTime() + "\", \"description\": \"New.\"}"));
        app.syncManager.syncAll(false);
        Screens.awaitSync(app);
        assertEquals("News  (" + (unread + 1) + ")", activity.navigationAdapter.getItem(1));
    }

    @Test
    public void theMiniPlayerShowsOnlyWhileAnArticlePlays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.bottomSheetFrame);
        app.mediaManager.showMiniPlayer();
        // With no playing item, showMiniPlayer leaves the sheet hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        app.playingFeedItemId = 7L;
        app.mediaManager.showMiniPlayer();
        // idleFor one second lets the sheet settle before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        // The collapsed sheet pads the content frame by its peek height, so it does not cover the
        // content.
        assertEquals(sheet.getPeekHeight(), activity.contentFrame.getPaddingBottom());
        app.mediaManager.hideMiniPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        // Hiding the player restores zero padding.
        assertEquals(0, activity.contentFrame.getPaddingBottom());
    }
}
