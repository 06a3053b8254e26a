/*
 * Drives the forum account screen and the screens it opens: the account card while signed out and
 * in, sign-in, sign-up, sign-out, search, people online, statistics and the paged conversation
 * list, all against the stub server through Screens helpers. Activities started by a screen are
 * only recorded by Robolectric shadows, so each test builds the target activity itself, fills its
 * form with fill, and hands the result back with receiveResult. Cards are read by walking their
 * view tree for header-title and row-label ids with card and collect. openAccountTab must run
 * before any test that reads activity.
 */
package app.forum.topic;

import static com.appyet.Screens.click;
import static com.appyet.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.Screens;
import com.appyet.StubServer;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.cool.tv.online.ro.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.data.StatisticRow;
import app.core.data.forum.ForumAccountData;
import app.feed.list.TabPagerFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    public ApplicationContext app;
    /**
     * Set only by openAccountTab; null in tests that build their own screens.
     */
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Screens.start();
    }

    public void openAccountTab() {
        // setup() runs the activity up to resumed; idle() then runs the queued work so the loaded
        // content is in place before navigation.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.onNavigationItemClick(5);
        idle();
        TabPagerFragment pager = (TabPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // Jumps without smooth scrolling so the account page is current at once; the following
        // idle lets it load its cards.
        pager.viewPager.setCurrentItem(5, false);
        idle();
    }

    /** The header title and the row labels a card view shows. */
    public static List<String> card(View view) {
        // All header titles are gathered before any row label, so the header text always comes
        // first in the list whatever its place in the tree.
        List<String> texts = new ArrayList<>();
        collect(view, R.id.card_header_title, texts);
        collect(view, R.id.row_label, texts);
        return texts;
    }

    public static void collect(View view, int id, List<String> texts) {
        // A pre-order walk, so matches come out in layout order; any view with that id is assumed
        // to be a TextView.
        if (view.getId() == id) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    /**
     * Puts each value into form_field1, form_field2 and form_field3 in turn, then taps submit and
     * idles so a toast or result is ready for the caller; more than three values would run past
     * the ids array.
     */
    public static void fill(Activity form, String... values) {
        int[] ids = {R.id.form_field1, R.id.form_field2, R.id.form_field3};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(R.id.form_submit).performClick();
        idle();
    }

    @Test
    public void accountCardSignsInAndOutAndTheForumCardOpensPeopleAndStatistics() {
        openAccountTab();
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(activity.findViewById(R.id.card_account)));
        assertEquals(Arrays.asList("Forum", "People online", "Statistics"), card(activity.findViewById(R.id.card_forum)));

        // The people screen is started on the application, so its intent is taken from the app
        // shadow and the activity built by hand.
        click(activity, "People online");
        Intent people = shadowOf(app).getNextStartedActivity();
        ForumPeopleActivity online = Robolectric.buildActivity(ForumPeopleActivity.class, people).setup().get();
        idle();
        assertTrue(Screens.find(online.getWindow().getDecorView(), "carol") != null);
        click(activity, "Statistics");
        assertEquals(ForumStatisticsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Sign-in is started for a result, so its intent is taken from the activity's shadow and
        // RESULT_OK is handed back to the account screen by hand.
        click(activity, "Sign in");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        fill(form, "alice", "wonderland");
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
        // Signed in, the card's header becomes the user name and the rows change.
        assertEquals(Arrays.asList("alice", "Conversations", "Profile", "Sign out"), card(activity.findViewById(R.id.card_account)));

        click(activity, "Profile");
        Intent profile = shadowOf(app).getNextStartedActivity();
        // User name and id travel as string extras.
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        click(activity, "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A refresh while signed in keeps the same signed-in card.
        Screens.menu(activity, R.id.menu_refresh);
        assertEquals(Arrays.asList("alice", "Conversations", "Profile", "Sign out"), card(activity.findViewById(R.id.card_account)));

        click(activity, "Sign out");
        // Sign-out asks first; "Yes" confirms.
        click(activity, "Yes");
        assertFalse(app.forumManager.isSignedIn());
        assertNull(app.preferences.getForumUserName(app.forumManager.getAccountData(5)));
        assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), card(activity.findViewById(R.id.card_account)));
    }

    @Test
    public void signingOutOnAnotherScreenSignsOut() {
        // Credentials are written straight to preferences instead of signing in, so sign-out from
        // the forum screen must clear them.
        ForumAccountData account = app.forumManager.getAccountData(5);
        app.preferences.setForumUserName(account, "alice");
        app.preferences.setForumPassword(account, "wonderland");
        // The module id is passed as a long.
        ForumActivity host = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("ARG_MODULE_ID", 5L)).setup().get();
        host.showFragment(null, new ForumAccountFragment(), new Bundle());
        idle();
        click(host, "Sign out");
        click(host, "Yes");
        assertFalse(app.forumManager.isSignedIn());
        assertNull(app.preferences.getForumUserName(account));
    }

    @Test
    public void signUpRegistersAndSignsInAndSearchOpensTheResults() {
        openAccountTab();
        click(activity, "Sign up");
        Intent signUp = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ForumSignUpActivity.class, signUp).setup().get();
        // A taken name toasts and leaves the form open, so the next fill reuses the same form.
        fill(form, "alice", "x", "a@example.org");
        assertEquals("That user name is taken", ShadowToast.getTextOfLatestToast());
        // The nanoTime suffix gives a name no earlier run has registered on the stub server.
        String name = "dave" + System.nanoTime();
        fill(form, name, "secret", "dave@example.org");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(signUp, Activity.RESULT_OK, null);
        idle();
        assertEquals(name, card(activity.findViewById(R.id.card_account)).get(0));

        // The account fragment sits at page 5 of the pager; the search callback is called directly
        // and must start the search screen with the query.
        ForumAccountFragment account = (ForumAccountFragment) ((TabPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).pages.get(5);
        account.onQueryTextSubmit("rules");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals("rules", search.getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void statisticsCardListsTheGivenCountsInOrderAndCutsLongValues() {
        // a white action bar takes grey icons
        app.themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        ForumStatisticsActivity stats = Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent().putExtra("ARG_MODULE_ID", 5L)).setup().get();
        idle();
        CardViewNative card = stats.findViewById(R.id.card_statistics_stats);
        // The header comes first, then the five rows in the order the stats were given.
        assertEquals(Arrays.asList("Statistics", "Threads", "Posts", "Members", "Online", "Guests online"), card(card));
        assertEquals(View.GONE, stats.findViewById(R.id.empty).getVisibility());
        // The refresh icon's tint is compared as an ARGB int.
        assertEquals(0xFF757575, Screens.tint(((Toolbar) stats.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh)));
        Screens.menu(stats, R.id.menu_refresh);
        // A refresh keeps the header plus the same five rows.
        assertEquals(6, card(stats.findViewById(R.id.card_statistics_stats)).size());

        ForumStatisticsFragment fragment = (ForumStatisticsFragment) stats.getSupportFragmentManager().getFragments().get(0);
        StatisticRow row = new StatisticRow();
        row.label = "Most online";
        row.value = "1234567890 on 2026-12-01";
        // StatisticsCard is an inner class, so it needs the fragment as its outer instance.
        ForumStatisticsFragment.StatisticsCard longCard = fragment.new StatisticsCard(app);
        longCard.setStatistics(Arrays.asList(row));
        card.replaceCard(longCard);
        List<String> values = new ArrayList<>();
        collect(card, R.id.row_value, values);
        // Here the 24-character value keeps its first 19 characters followed by "...".
        assertEquals(Arrays.asList("1234567890 on 2026-..."), values);
        click(stats, "Most online");
        // Tapping the row shows the full, uncut value in a toast.
        assertEquals("1234567890 on 2026-12-01", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conversationsPageUntilAShortPageShowAuthorsAndReloadAfterANewOne() throws Exception {
        app.forumManager.getAccountData(5);
        ForumConversationActivity screen = Robolectric.buildActivity(ForumConversationActivity.class, new Intent().putExtra("ARG_MODULE_ID", 5L)).setup().get();
        idle();
        // With no one signed in the screen toasts a prompt, and new conversation opens sign-in
        // instead of the compose form.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        Screens.menu(screen, R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.forumManager.signIn("alice", "wonderland");
        // After signing in, a fresh screen is built so the list loads as the signed-in user.
        screen = Robolectric.buildActivity(ForumConversationActivity.class, new Intent().putExtra("ARG_MODULE_ID", 5L)).setup().get();
        idle();
        ForumConversationFragment conversations = (ForumConversationFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // A full first page is 20 items, so more pages are expected and a loading footer is shown.
        assertEquals(20, conversations.adapter.getCount());
        assertTrue(conversations.hasMore);
        ListView list = conversations.listView;
        // the loading footer is not a row to tap
        assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
        List<String> titles = new ArrayList<>();
        // Titles are collected so rows can be found by title, whatever order the server returns.
        for (int i = 0; i < conversations.adapter.getCount(); i++) titles.add(conversations.adapter.getItem(i).title);
        // carol has no avatar: the default one; bob's is loaded from its address
        View carol = conversations.adapter.getView(titles.indexOf("Thanks"), null, list);
        assertEquals("carol", ((TextView) carol.findViewById(R.id.conversationauthor)).getText().toString());
        // A null controller means no image request was set, so the default avatar shows.
        assertNull(((SimpleDraweeView) carol.findViewById(R.id.usericon)).getController());
        View bob = conversations.adapter.getView(titles.indexOf("Meetup 22"), null, list);
        assertEquals("bob", ((TextView) bob.findViewById(R.id.conversationauthor)).getText().toString());
        assertTrue(((SimpleDraweeView) bob.findViewById(R.id.usericon)).getController().toString().contains(StubServer.BASE + "/images/bob.png"));
        // Scrolling to the end loads further pages until a short one arrives; then hasMore is
        // false and the footer is removed.
        Screens.scrollToEnd(list);
        int total = conversations.adapter.getCount();
        assertTrue(total >= 23);
        assertFalse(conversations.hasMore);
        assertEquals(0, list.getFooterViewsCount());

        // List position 1 is expected to open adapter item 0, so list positions here are one ahead
        // of adapter indexes.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(StubServer.BASE + "/forum/conversation/" + conversations.adapter.getItem(0).conversationId, opened.getDataString());
        // The opened conversation is also kept in the shared forum state.
        assertEquals(conversations.adapter.getItem(0), app.forumState.conversation);

        Screens.menu(screen, R.id.menu_new_conversation);
        Intent compose = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(ForumNewConversationActivity.class, compose).setup().get();
        fill(form, "carol", "Lunch " + System.nanoTime(), "Noon?");
        // The compose form returns result code 1 rather than RESULT_OK, and the test forwards that
        // same code.
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(screen).receiveResult(compose, 1, null);
        idle();
        // After a new conversation the list reloads from its first page: the new one on top, 20
        // items and the footer back.
        assertEquals("Lunch", conversations.adapter.getItem(0).title.substring(0, 5));
        assertEquals(20, conversations.adapter.getCount());
        assertEquals(1, list.getFooterViewsCount());
        Screens.scrollToEnd(list);
        // Paging to the end again gives one more item than before.
        assertEquals(total + 1, conversations.adapter.getCount());
    }
}
