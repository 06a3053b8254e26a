/*
 * Drives the forum manager against the stub server's forum for account 5. It covers loading the
 * config, signing in, up and out, input checks, and topic lists in normal, pinned and announcement
 * modes with paging. It also covers subscriptions, unread and participated lists, private
 * conversations and statistics. Sign-in state lives in the manager and in the account object
 * getAccountData returns. A later call on account 5 therefore sees the session an earlier one set.
 * Tests that need a session sign in as alice with the right password first.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.StubServer;
import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.api.ApiCall;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumStatsPayload;
import app.core.data.forum.TopicInfo;

@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    public ApplicationContext app;
    public ForumManager forum;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        forum = app.forumManager;
    }

    public static List<String> titles(List<TopicInfo> topics) {
        List<String> titles = new ArrayList<>();
        for (TopicInfo topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    @Test
    public void signInRefusesAWrongPasswordAndKeepsTheSessionOfARightOne() throws Exception {
        ForumAccountData account = forum.getAccountData(5);
        // loadForumConfig fills this same account object, so the flags and forum list are read
        // from it afterwards.
        assertEquals(StubServer.BASE + "/forum", account.url);
        forum.loadForumConfig(5);
        assertTrue(account.isGuestSearchEnabled());
        assertFalse(account.isMessageEnabled());
        assertEquals(6, account.forums.size());
        assertTrue(forum.getForum(5, "1").isCategory);

        // A refused sign-in reports the server's message and leaves no session, so loadUser finds
        // no user.
        ApiCall.ActionResult wrong = forum.signIn("alice", "nope");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(forum.isSignedIn());
        forum.loadUser(5);
        assertNull(account.user);

        assertTrue(forum.signIn("alice", "wonderland").success);
        // The session keeps the cookie text the server set on a successful sign-in.
        assertTrue(account.session.startsWith("forum_session="));
        forum.loadUser(5);
        assertEquals("alice", account.user.userName);
        assertEquals("1", account.user.userId);

        assertTrue(forum.signOut(5));
        forum.clearSession();
        assertFalse(forum.isSignedIn());
        // After signing out and clearing the session, posting a topic fails.
        assertFalse(forum.newTopic(5, "5", "Hello", "Text").success);
    }

    @Test
    public void theForumRefusesAnEmptySubjectUserNameOrPassword() throws Exception {
        forum.getAccountData(5);
        ApiCall.ActionResult noName = forum.signUp(5, "", "secret", "erin@example.org");
        assertFalse(noName.success);
        assertEquals("Please enter a user name and a password", noName.message);
        // A fresh name from nanoTime ensures the empty password is the only reason for refusal,
        // not a name already taken.
        assertFalse(forum.signUp(5, "erin" + System.nanoTime(), "", "erin@example.org").success);
        forum.signIn("alice", "wonderland");
        ApiCall.ActionResult noSubject = forum.newTopic(5, "5", "", "Text");
        assertFalse(noSubject.success);
        assertEquals("Please enter a subject", noSubject.message);
    }

    @Test
    public void topicPagesAndThePinnedAndAnnouncementModes() throws Exception {
        // Mode "" gives the normal topics without the pinned ones ("TOP") or the announcements
        // ("ANN"). Each mode returns its own list.
        assertEquals(Arrays.asList("Notifications are late", "How do I reset my password"), titles(forum.getTopics(5, "3", 0, 20, "")));
        assertEquals(Arrays.asList("Dark theme please", "Read this before posting"), titles(forum.getTopics(5, "3", 0, 20, "TOP")));
        assertEquals(Arrays.asList("Forum rules"), titles(forum.getTopics(5, "3", 0, 20, "ANN")));
        List<TopicInfo> first = forum.getTopics(5, "5", 0, 20, "");
        assertEquals(20, first.size());
        assertEquals("Chat thread 25", first.get(0).title);
        // The second argument is a page number, not an offset. With 25 chat threads newest first,
        // page 0 holds threads 25 to 6 and page 1 holds threads 5 to 1.
        assertEquals(Arrays.asList("Chat thread 5", "Chat thread 4", "Chat thread 3", "Chat thread 2", "Chat thread 1"), titles(forum.getTopics(5, "5", 1, 20, "")));
        TopicInfo topic = forum.getTopics(5, "3", 0, 20, "").get(1);
        assertEquals(2, topic.replyCount);
        assertEquals("bob", topic.authorName);
        assertEquals("carol", topic.lastPosterName);
        assertTrue(forum.getTopicsStartedBy(5, "carol", "").data.size() >= 2);
        // An unknown user gives a failed result, not an empty list.
        assertFalse(forum.getTopicsRepliedBy(5, "nobody", "").success);
    }

    @Test
    public void subscribingPutsATopicInTheSubscribedListAndUnreadFollowsTheUser() throws Exception {
        forum.getAccountData(5);
        // Without a session the subscribed list comes back empty.
        assertEquals(0, forum.getSubscribedTopics(5, 0, 20).size());
        forum.signIn("alice", "wonderland");
        assertTrue(forum.subscribeTopic(5, "6").success);
        List<TopicInfo> subscribed = forum.getSubscribedTopics(5, 0, 20);
        assertTrue(titles(subscribed).contains("Notifications are late"));
        assertTrue(subscribed.get(0).isSubscribed);
        forum.syncSubscribedForums(5);
        assertEquals("Apps", forum.getSubscribedForums(5).get(0).name);
        forum.resetSubscribed(5);
        // resetSubscribed sets the forum list back to null, not to an empty list. A later caller
        // must therefore handle null.
        assertNull(forum.getSubscribedForums(5));
        assertTrue(forum.unsubscribeTopic(5, "6").success);
        assertFalse(titles(forum.getSubscribedTopics(5, 0, 20)).contains("Notifications are late"));
        // The unread list is alice's, since she is still signed in.
        List<String> unread = titles(forum.getUnreadTopics(5, 0, 50));
        assertTrue(unread.contains("Dark theme please"));
        assertFalse(unread.contains("Welcome to the forum"));
        assertTrue(titles(forum.getParticipatedTopics(5, 0, 20, null, null)).contains("The app does not start"));
    }

    @Test
    public void conversationsCarryTheirParticipantsNamesAsBytes() throws Exception {
        forum.getAccountData(5);
        // Conversations need a session, so the call fails before signing in.
        assertFalse(forum.getConversationPage(5, 0, 20).success);
        forum.signIn("alice", "wonderland");
        ApiCall.Result<app.core.data.forum.ConversationPage> page = forum.getConversationPage(5, 0, 20);
        assertTrue(page.success);
        assertEquals(20, page.data.conversations.size());
        // A full first page of 20 plus at least 3 on page 1 means at least 23 conversations.
        assertTrue(forum.getConversationPage(5, 1, 20).data.conversations.size() >= 3);
        ForumConversation conversation = page.data.conversations.get(page.data.conversations.size() - 1);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> author = (HashMap<String, Object>) conversation.extra.get(conversation.author);
        // The user name arrives as raw bytes and is decoded with the platform's default charset.
        assertEquals("bob", new String((byte[]) author.get("username")));
        assertEquals(StubServer.BASE + "/images/bob.png", author.get("icon_url"));
    }

    @Test
    public void statisticsGiveTheCountsTheForumHas() throws Exception {
        ForumStatsPayload stats = forum.getStatistics(5).data;
        assertTrue(stats.totalThreads >= 32);
        assertTrue(stats.totalMembers >= 3);
        // A count the forum does not send stays null. The guests online come as a boxed Integer.
        assertNull(stats.activeMembers);
        assertEquals(Integer.valueOf(3), stats.guestOnline);
    }
}
