/*
 * Robolectric tests that drive the forum screens of MainActivity and the separate forum activities
 * the way a user would, then check adapter rows, view visibility, toasts and started intents. Each
 * test first runs Screens.start, which starts the local HTTP server that serves the forum data.
 * openForum then builds MainActivity and opens the forum, optionally with stored credentials.
 * pager, tab and shown walk from the activity's content fragment down to the topmost child
 * fragment of the selected page. rows, boards and loadAll turn list contents into plain strings,
 * so assertions can compare whole lists. Each UI step is followed by idle so that work posted to
 * the main looper has finished before anything is asserted.
 */
package app.forum.topic;

import static com.appyet.Screens.click;
import static com.appyet.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.Screens;
import com.appyet.StubServer;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumItem;
import app.feed.list.TabPagerFragment;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {
    /**
     * app is set before every test, but activity stays null until openForum runs; pager, tab and
     * shown all dereference activity, so openForum must come first.
     */
    public ApplicationContext app;
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the server is already listening and background
        // loads run at once when the first screen asks for data.
        app = Screens.start();
    }

    /** MainActivity showing the forum module, with alice's stored credentials when signedIn. */
    public void openForum(boolean signedIn) {
        // Credentials are stored before the activity is built, so the forum loads as alice from
        // its first request; the same account object is passed to both setters.
        if (signedIn) {
            ForumAccountData account = app.forumManager.getAccountData(5);
            app.preferences.setForumUserName(account, "alice");
            app.preferences.setForumPassword(account, "wonderland");
        }
        // setup() drives create, start and resume; idle lets the posted work finish before the
        // drawer click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The drawer position clicked is the same 5 passed above as the account's module id.
        activity.onNavigationItemClick(5);
        idle();
    }

    public TabPagerFragment pager() {
        // The fragment is looked up by its tag; the cast fails if the drawer row opened anything
        // other than a TabPagerFragment.
        return (TabPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    public void tab(int index) {
        // Passing false switches the page without animation, so idle only has to deliver the loads
        // the new page starts.
        pager().viewPager.setCurrentItem(index, false);
        idle();
    }

    /** The shown fragment of the selected tab. */
    public Fragment shown() {
        // Takes the page fragment at the ViewPager's current index and reads its child fragments.
        // Each board opened in these tests adds a child and back removes it, so the last one is
        // what is on screen. For example, after Community then Help, the Help topic list is
        // returned. This throws if the page has no children yet.
        List<Fragment> children = pager().pages.get(pager().viewPager.getCurrentItem()).getChildFragmentManager().getFragments();
        return children.get(children.size() - 1);
    }

    public static List<String> rows(ForumTopicFragment fragment) {
        List<String> rows = new ArrayList<>();
        // The adapter null check is part of the loop condition, so a fragment that never loaded
        // yields an empty list instead of throwing.
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ForumItem item = fragment.adapter.getItem(i);
            // Forum-type items are written in brackets, e.g. "[Apps]", so tests can tell them
            // apart from topic titles.
            rows.add(item.type == ForumItem.ForumItemType.Forum ? "[" + item.forumName + "]" : item.title);
        }
        return rows;
    }

    public static ForumTopicFragment loadAll(ForumTopicFragment fragment) {
        // Keeps scrolling while hasMore is set, capped at 10 scrolls, so a list that never reports
        // its end cannot loop forever.
        for (int i = 0; fragment.hasMore && i < 10; i++) {
            Screens.scrollToEnd(fragment.listView);
        }
        return fragment;
    }

    public static List<String> boards(ForumBrowseFragment fragment) {
        List<String> names = new ArrayList<>();
        // Reads the ListView's own items through String.valueOf, so each item's toString is what
        // the tests compare.
        for (int i = 0; i < fragment.listView.getCount(); i++) {
            names.add(String.valueOf(fragment.listView.getItemAtPosition(i)));
        }
        return names;
    }

    /**
     * Goes root, then Community, then Help as a guest, checks topic order and row markers, and
     * backs out one level at a time.
     */
    @Test
    public void browsingGoesIntoSubBoardsAndABoardsTopicsWithAnnouncementsAndPinnedFirstAndBack() {
        openForum(false);
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Community", "Off topic", "Projects"), boards((ForumBrowseFragment) shown()));
        click(activity, "Community");
        assertEquals(Arrays.asList("Announcements", "Help"), boards((ForumBrowseFragment) shown()));
        click(activity, "Help");
        ForumTopicFragment help = (ForumTopicFragment) shown();
        assertEquals(Arrays.asList("Forum rules", "Read this before posting", "Dark theme please", "Notifications are late", "How do I reset my password"), rows(help));
        // Child views are counted from the list's header, so child 1 is the first topic, "Forum
        // rules", with the announcement marker. Child 2 is "Read this before posting", with the
        // pinned marker.
        View announcement = help.listView.getChildAt(1);
        assertEquals(View.VISIBLE, announcement.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.GONE, announcement.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, help.listView.getChildAt(2).findViewById(R.id.topic_sticky).getVisibility());

        // Each back press pops one board level and shows the previous browse list again.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Announcements", "Help"), boards((ForumBrowseFragment) shown()));
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Community", "Off topic", "Projects"), boards((ForumBrowseFragment) shown()));
    }

    /**
     * Signed in as alice, tabs 1 to 4 are the subscribed, timeline, unread and participated lists
     * named in the test.
     */
    @Test
    public void subscribedTimelineUnreadAndParticipatedListsOfTheSignedInUser() {
        openForum(true);
        tab(1);
        ForumTopicFragment subscribed = (ForumTopicFragment) shown();
        // Subscribed boards come first as bracketed rows, ahead of subscribed topics.
        assertEquals("[Apps]", rows(subscribed).get(0));
        assertTrue(rows(subscribed).contains("How do I reset my password"));
        click(activity, "Apps");
        assertEquals(Arrays.asList("The app does not start"), rows((ForumTopicFragment) shown()));
        activity.onBackPressed();
        idle();
        // Fragment.equals is identity, so going back must restore the same instance rather than
        // build a new one.
        assertEquals(subscribed, shown());

        // These tabs are checked only for membership. The unread tab is loaded fully first,
        // because a topic can sit beyond its first page.
        tab(2);
        assertTrue(rows((ForumTopicFragment) shown()).contains("Chat thread 25"));
        assertFalse(rows((ForumTopicFragment) shown()).contains("Forum rules"));
        tab(3);
        List<String> unread = rows(loadAll((ForumTopicFragment) shown()));
        assertTrue(unread.contains("Dark theme please"));
        assertFalse(unread.contains("Read this before posting"));
        tab(4);
        assertTrue(rows((ForumTopicFragment) shown()).containsAll(Arrays.asList("How do I reset my password", "Welcome to the forum")));
    }

    @Test
    public void aGuestsSubscribedListIsEmptyAndAUsersOwnListsOpenFromTheProfile() {
        openForum(false);
        tab(1);
        ForumTopicFragment subscribed = (ForumTopicFragment) shown();
        // A guest has no subscriptions, so the empty view takes the list's place.
        assertEquals(View.VISIBLE, subscribed.emptyView.getVisibility());
        assertEquals(View.GONE, subscribed.listView.getVisibility());

        // The profile gets the module id as a long extra and the user as name and id strings. Its
        // fragments 0 and 1 are two topic lists for that user.
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, new Intent()
                .putExtra("ARG_MODULE_ID", 5L).putExtra("ARG_USER_NAME", "carol").putExtra("ARG_USER_ID", "3")).setup().get();
        idle();
        List<Fragment> lists = profile.getSupportFragmentManager().getFragments();
        assertEquals(Arrays.asList("The app does not start", "Dark theme please"), rows((ForumTopicFragment) lists.get(0)));
        assertEquals(Arrays.asList("Notifications are late", "How do I reset my password"), rows((ForumTopicFragment) lists.get(1)));

        // a refused load keeps the page where it was and shows the forum's message
        profile = Robolectric.buildActivity(ForumProfileActivity.class, new Intent()
                .putExtra("ARG_MODULE_ID", 5L).putExtra("ARG_USER_NAME", "nobody")).setup().get();
        idle();
        ForumTopicFragment none = (ForumTopicFragment) profile.getSupportFragmentManager().getFragments().get(0);
        // The refused first load leaves page at -1, while the topics test sees 0 after one
        // accepted page; page counts accepted pages from zero.
        assertEquals(-1, none.page);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextPageOnScrollAndRefreshFromTheMenuAndBySwipe() {
        openForum(false);
        click(activity, "Off topic");
        ForumTopicFragment topics = (ForumTopicFragment) shown();
        // A first page holds 20 rows with page 0. The board has 25 topics, so one scroll to the
        // end adds the last 5 and clears hasMore.
        assertEquals(20, rows(topics).size());
        assertEquals(0, topics.page);
        // the loading footer is not a row to tap
        assertFalse(topics.listView.getAdapter().isEnabled(topics.listView.getCount() - 1));
        Screens.scrollToEnd(topics.listView);
        assertEquals(25, rows(topics).size());
        assertEquals("Chat thread 1", rows(topics).get(24));
        assertFalse(topics.hasMore);
        // With nothing left to load, the footer is removed; the menu refresh below adds it back
        // along with hasMore.
        assertEquals(0, topics.listView.getFooterViewsCount());

        // Menu refresh reloads from page 0, dropping the 5 rows of the second page.
        Screens.menu(activity, R.id.menu_refresh);
        assertEquals(20, rows(topics).size());
        assertEquals(0, topics.page);
        assertEquals(1, topics.listView.getFooterViewsCount());
        assertEquals(25, rows(loadAll(topics)).size());
        // a pull starts at the top of the list
        topics.listView.setSelection(0);
        idle();
        // onRefresh is called directly instead of through a swipe gesture; it also restarts at
        // page 0.
        topics.onRefresh();
        idle();
        assertEquals(0, topics.page);
        // Newest first: "Chat thread 25" heads page 0, and "Chat thread 1" ends the second page.
        assertEquals("Chat thread 25", rows(topics).get(0));
        assertEquals(25, rows(loadAll(topics)).size());
    }

    @Test
    public void aFailedPageDoesNotStopTheNextOne() {
        openForum(false);
        click(activity, "Off topic");
        ForumTopicFragment topics = (ForumTopicFragment) shown();
        ForumAccountData account = app.forumManager.getAccountData(5);
        String url = account.url;
        // Pointing the account's url at a path the server lacks makes the next-page request fail;
        // the real url is kept so it can be restored.
        account.url = StubServer.BASE + "/missing";
        Screens.scrollToEnd(topics.listView);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // On failure a generic message is toasted and the list itself is hidden.
        assertEquals(View.GONE, topics.listView.getVisibility());

        // the list is shown again when its tab comes back, and scrolling loads the next page
        account.url = url;
        // The url is restored before the tab switch. Leaving for tab 5 and coming back to tab 0
        // shows the list again, so the next scroll succeeds with 25 rows.
        tab(5);
        tab(0);
        Screens.scrollToEnd(topics.listView);
        assertEquals(25, rows(topics).size());
    }

    @Test
    public void contextMenuSubscribesAndSharesTheRowUnderTheHeaderAndATapOpensIt() throws Exception {
        openForum(true);
        tab(2);
        ForumTopicFragment timeline = (ForumTopicFragment) shown();
        ForumItem first = timeline.adapter.getItem(0);
        // Read before toggling, so the assertions hold whichever state the server data starts in.
        boolean subscribed = first.isSubscribed;
        ListView list = timeline.listView;
        // Position 1 with child 1 is the first topic, because child 0 is the header. The tap
        // starts an ACTION_VIEW intent whose path begins with the topic id.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith(StubServer.BASE + "/forum/topic/" + first.topicId + "-"));

        list.showContextMenuForChild(list.getChildAt(1));
        idle();
        click(activity, "Subscribe / unsubscribe");
        assertEquals(!subscribed, first.isSubscribed);
        // Also checks the server side: the subscribed topics fetched through forumManager contain
        // the title exactly when the row is now subscribed.
        assertEquals(!subscribed, rowsOf(app.forumManager.getSubscribedTopics(5, 0, 50)).contains(first.title));

        list.showContextMenuForChild(list.getChildAt(1));
        idle();
        click(activity, "Share");
        // Share goes through a chooser; the real share intent is its EXTRA_INTENT, with the topic
        // title as subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(first.title, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Maps fetched TopicInfo records to titles, so they can be compared with adapter rows.
     */
    public static List<String> rowsOf(List<app.core.data.forum.TopicInfo> topics) {
        List<String> titles = new ArrayList<>();
        for (app.core.data.forum.TopicInfo topic : topics) titles.add(topic.title);
        return titles;
    }

    @Test
    public void newThreadAsksAGuestToSignInThenPostsAndTheListShowsIt() {
        openForum(false);
        click(activity, "Community");
        click(activity, "Announcements");
        ForumTopicFragment board = (ForumTopicFragment) shown();
        // As a guest, the fab starts ForumSignInActivity; the intent is read from the
        // application's shadow, not the activity's.
        board.fab.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());

        // The sign-in intent feeds a separately built activity. A wrong password keeps the form
        // open with a toast; the right one finishes it and stores the name for the fragment's
        // userSession.
        ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        ((EditText) form.findViewById(R.id.form_field1)).setText("alice");
        ((EditText) form.findViewById(R.id.form_field2)).setText("nope");
        form.findViewById(R.id.form_submit).performClick();
        idle();
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.form_field2)).setText("wonderland");
        form.findViewById(R.id.form_submit).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals("alice", app.preferences.getForumUserName(board.userSession));

        // Once signed in, the new-thread menu item starts ForumNewTopicActivity for a result,
        // carrying the board's forum id "2".
        Screens.menu(activity, R.id.menu_new_thread);
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("2", post.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        // nanoTime keeps the subject unique, because the server process outlives a single test and
        // keeps earlier posts.
        String subject = "Release notes " + System.nanoTime();
        ((EditText) newTopic.findViewById(R.id.form_field1)).setText(subject);
        ((EditText) newTopic.findViewById(R.id.form_field2)).setText("What is new.");
        newTopic.findViewById(R.id.form_submit).performClick();
        idle();
        // Result code 1 is what the post screen sets on success. receiveResult hands it to
        // MainActivity, which is followed by the board list showing the new thread.
        assertEquals(1, shadowOf(newTopic).getResultCode());
        shadowOf(activity).receiveResult(post, 1, null);
        idle();
        assertEquals(Arrays.asList("Welcome to the forum", subject), rows((ForumTopicFragment) shown()).subList(0, 2));
    }

    @Test
    public void searchFromTheMenuOpensTheResults() {
        openForum(false);
        tab(2);
        ((ForumTopicFragment) shown()).onQueryTextSubmit("reset");
        // The query is submitted by calling the fragment's callback directly, and the started
        // intent is read from the application's shadow.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        idle();
        // The query becomes the results screen's title, and its first fragment lists the matching
        // topics.
        assertEquals("reset", results.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("How do I reset my password"), rows((ForumTopicFragment) results.getSupportFragmentManager().getFragments().get(0)));
    }
}
