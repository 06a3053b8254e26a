/*
 * Robolectric tests that open the Twitter module from MainActivity's drawer with each timeline
 * type set in its metadata, then compare the tweet texts in the fragment's adapter with what the
 * local server returns. open rewrites the "tweets" module's TimelineType and its two values before
 * the activity is built, so the fragment reads the changed values when it loads. Further tests
 * cover an unknown type, refreshes after new tweets are posted to the server, and toolbar hiding
 * on scroll.
 */
package app.twitter;

import static com.appyet.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.Screens;
import com.appyet.StubServer;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.cool.tv.online.ro.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.twitter.sdk.android.core.models.Tweet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Screens.start();
    }

    /** The Twitter module, its metadata set to the timeline given, opened from MainActivity. */
    public TwitterFragment open(String type, String value1, String value2) {
        // Changes the metadata object in place, so the values must be set before MainActivity is
        // built below.
        MetadataModuleTwitter timeline = app.metadata.getTwitterModule("tweets");
        timeline.TimelineType = type;
        timeline.TimelineTypeValue1 = value1;
        timeline.TimelineTypeValue2 = value2;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drawer position 6 opens the module; the fragment is then found by the content frame tag.
        activity.onNavigationItemClick(6);
        idle();
        return (TwitterFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    public static List<String> texts(TwitterFragment fragment) {
        List<String> texts = new ArrayList<>();
        // Reads adapter.tweets directly, so this throws when the adapter is null, as it is for an
        // unknown type.
        for (Tweet tweet : fragment.adapter.tweets) {
            texts.add(tweet.text);
        }
        return texts;
    }

    @Test
    public void userTimelineShowsTheUsersTweets() {
        TwitterFragment fragment = open("User", "cooltv", null);
        assertEquals("Tweets", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("New episodes of The Show every Friday.", "Tonight at 8: the film festival special."), texts(fragment));
        assertEquals(View.VISIBLE, fragment.listView.getVisibility());
        // find needs one shown TextView whose whole text equals the name and handle together.
        assertTrue(Screens.find(fragment.listView, "Cool TV @cooltv") != null);
    }

    @Test
    public void searchTimelineShowsTheMatchingTweets() {
        assertEquals(Arrays.asList("Festival crowds fill the old town.", "Tonight at 8: the film festival special."), texts(open("Search", "festival", null)));
    }

    @Test
    public void collectionTimelineShowsTheCollectionsTweets() {
        assertEquals(Arrays.asList("Rain later today, take an umbrella.", "Election night coverage starts now."), texts(open("Collection", "900", null)));
    }

    @Test
    public void listTimelineShowsTheTweetsOfTheListsMembers() {
        List<String> texts = texts(open("List", "cooltv", "team"));
        // Only the last three texts are compared, since more tweets may come before them; the user
        // timeline's own tweet must be absent.
        assertEquals(Arrays.asList("Festival crowds fill the old town.", "Rain later today, take an umbrella.", "Election night coverage starts now."), texts.subList(texts.size() - 3, texts.size()));
        assertFalse(texts.contains("Tonight at 8: the film festival special."));
    }

    @Test
    public void anUnknownTimelineTypeShowsTheStandardError() {
        TwitterFragment fragment = open("Moments", "1", null);
        // An unknown type such as "Moments" leaves the adapter null, toasts the standard error and
        // hides the progress bar.
        assertNull(fragment.adapter);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fragment.progressBar.getVisibility());
    }

    @Test
    public void refreshFromTheMenuAndBySwipeShowsTweetsAddedMeanwhile() throws Exception {
        TwitterFragment fragment = open("User", "weather", null);
        String first = "Sunny tomorrow " + System.nanoTime();
        // Posts a uniquely named tweet for user weather; 200 means the server accepted it before
        // the refresh asks for it.
        assertEquals(200, StubServer.post("/twitter/statuses", "{\"user\": \"weather\", \"text\": \"" + first + "\"}"));
        Screens.menu(activity, R.id.menu_refresh);
        assertEquals(first, texts(fragment).get(0));

        String second = "Storm warning " + System.nanoTime();
        StubServer.post("/twitter/statuses", "{\"user\": \"weather\", \"text\": \"" + second + "\"}");
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_container);
        // The private mListener field is read so that onRefresh runs exactly as a pull would call
        // it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        // Newest first, so the second tweet leads; the refresh must also clear the spinner.
        assertEquals(Arrays.asList(second, first), texts(fragment).subList(0, 2));
        assertFalse(swipe.isRefreshing());
        assertTrue(Screens.find(fragment.listView, second) != null);
    }

    @Test
    public void scrollingUpHidesTheToolbarAndScrollingDownShowsIt() {
        TwitterFragment fragment = open("User", "cooltv", null);
        // The scroll state is passed directly: UP hides the app bar, DOWN shows it again.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isAppBarShown());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isAppBarShown());
    }
}
