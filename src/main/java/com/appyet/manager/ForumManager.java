/*
 * Keeps one account object per forum module, creating it on first use with the module's forum URL,
 * and sends each forum request through a new ApiCall built on that account. Every method that
 * takes a module id goes through getAccountData, which also makes that account current. signIn and
 * clearSession act on whichever account was reached last, so the caller must reach the module
 * first, as loadAccountData does. Paged calls turn a zero-based page and a size into inclusive
 * start and end indexes.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.ApiCall;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumStatsPayload;
import app.core.data.forum.TopicInfo;
import app.core.util.ErrorLogger;

/**
 * The forum modules' accounts and their calls to the forum. Each module has one account; the
 * calls without a module id act on the account used last. Page n of size s is items n*s to
 * n*s+s-1.
 */
public class ForumManager {
    public ApplicationContext app;
    /**
     * Keyed by module id. Entries live as long as this manager, so each account's config, boards,
     * session and subscriptions carry over between calls.
     */
    public final Map<Long, ForumAccountData> accounts = new HashMap<>();
    /**
     * The account last returned by getAccountData. It must have been set before signIn or
     * clearSession, which both read it.
     */
    public ForumAccountData current;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * Synchronized, so two threads asking for the same new module share one account. The URL comes
     * from the module row's guid, looked up in the forum metadata. current is updated on every
     * call, even when the account is already cached.
     */
    public synchronized ForumAccountData getAccountData(long moduleId) {
        ForumAccountData account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccountData();
            account.moduleId = moduleId;
            account.url = app.metadata.getForumModule(app.db.getModule(moduleId).getGuid()).Url;
            accounts.put(moduleId, account);
        }
        current = account;
        return account;
    }

    /**
     * Builds a new ApiCall on each request, and makes this module's account current as a side
     * effect.
     */
    public ApiCall api(long moduleId) throws Exception {
        return new ApiCall(getAccountData(moduleId));
    }

    public ForumBoard getForum(long moduleId, String forumId) {
        List<ForumBoard> forums = getAccountData(moduleId).forums;
        // A null board list, meaning the config is not loaded yet, is treated as empty, so the
        // result is null.
        for (ForumBoard board : (forums != null) ? forums : new ArrayList<ForumBoard>()) {
            if (board.id.equals(forumId)) {
                return board;
            }
        }
        return null;
    }

    /**
     * The forum's config and boards, then the user, signed in with the stored credentials.
     */
    public void loadAccountData(long moduleId) throws Exception {
        // Order matters: getAccountData makes this account current, which signIn relies on. The
        // config is loaded before signing in, and loadUser runs last so it sees the new signedIn
        // value.
        ForumAccountData account = getAccountData(moduleId);
        loadForumConfig(moduleId);
        if (!account.signedIn) {
            // The credentials stored in preferences for this account.
            signIn(app.preferences.getForumUserName(account), app.preferences.getForumPassword(account));
        }
        loadUser(moduleId);
    }

    public void loadForumConfig(long moduleId) throws Exception {
        ApiCall api = api(moduleId);
        api.account.forumConfig = api.call("get_config");
        // Boards are built from the "forums" entry of the get_forum answer.
        api.account.forums = boards(api.call("get_forum").get("forums"));
    }

    public List<ForumBoard> boards(Object array) {
        List<ForumBoard> boards = new ArrayList<>();
        // Each map that ApiCall.structs yields from the answer becomes one board through
        // ApiCall.board.
        for (HashMap<String, Object> struct : ApiCall.structs(array)) {
            boards.add(ApiCall.board(struct));
        }
        return boards;
    }

    public boolean isSignedIn() {
        return current != null && current.signedIn;
    }

    /**
     * Signs the current account in; without credentials nothing is asked.
     */
    public ApiCall.ActionResult signIn(String userName, String password) throws Exception {
        ApiCall.ActionResult result = new ApiCall.ActionResult();
        // Without both credentials no request is made, and the freshly created result is kept.
        // signedIn is overwritten from that result's success field in either case.
        if (userName != null && password != null) {
            result = new ApiCall(current).action("login", userName, password);
        }
        current.signedIn = result.success;
        return result;
    }

    public void loadUser(long moduleId) throws Exception {
        ForumAccountData account = getAccountData(moduleId);
        // A signed-out account drops any user kept from an earlier session.
        if (!account.signedIn) {
            account.user = null;
            return;
        }
        // Maps the answer's user_id, username and icon_url keys onto the new user.
        HashMap<String, Object> info = api(moduleId).call("get_user_info");
        ForumAccountData.ForumUser user = new ForumAccountData.ForumUser();
        user.userId = (String) info.get("user_id");
        user.userName = (String) info.get("username");
        user.avatarUrl = (String) info.get("icon_url");
        account.user = user;
    }

    public boolean signOut(long moduleId) {
        try {
            // An error is logged and reported as false. The account's session is not touched;
            // clearSession does that.
            return api(moduleId).action("logout_user").success;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /**
     * Acts only on the current account. Its forum config and boards are kept.
     */
    public void clearSession() {
        current.session = null;
        current.signedIn = false;
        current.user = null;
        current.subscribedForums = null;
    }

    public ApiCall.ActionResult signUp(long moduleId, String userName, String password, String email) throws Exception {
        return api(moduleId).action("register", userName, password, email);
    }

    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // For example, page 2 with size 20 asks for items 40 to 59.
        return api(moduleId).topics("get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode);
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).topics("get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public void syncSubscribedForums(long moduleId) throws Exception {
        ApiCall api = api(moduleId);
        api.account.subscribedForums = boards(api.call("get_subscribed_forum").get("forums"));
    }

    public List<ForumBoard> getSubscribedForums(long moduleId) {
        return getAccountData(moduleId).subscribedForums;
    }

    public void resetSubscribed(long moduleId) {
        getAccountData(moduleId).subscribedForums = null;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // text turns a null name or id into an empty string, so both arguments are always sent.
        return api(moduleId).topics("get_participated_topic", text(userName), page * pageSize, page * pageSize + pageSize - 1, text(userId));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).topics("get_unread_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return api(moduleId).topics("get_latest_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return api(moduleId).topics("search_topic", query, page * pageSize, page * pageSize + pageSize - 1);
    }

    public ApiCall.Result<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ApiCall.Result<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    /**
     * Unlike the paged calls, this one catches errors and returns them in message, with success
     * left unset.
     */
    public ApiCall.Result<List<TopicInfo>> userTopics(long moduleId, String method, String userName, String userId) {
        ApiCall.Result<List<TopicInfo>> result = new ApiCall.Result<>();
        try {
            result.data = api(moduleId).topics(method, text(userName), text(userId));
            result.success = true;
        } catch (Exception ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    public ApiCall.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return api(moduleId).action("subscribe_topic", topicId);
    }

    public ApiCall.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return api(moduleId).action("unsubscribe_topic", topicId);
    }

    public ApiCall.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return api(moduleId).action("new_topic", forumId, subject, text);
    }

    public ApiCall.ActionResult newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        // The recipient is wrapped in a one-element array.
        return api(moduleId).action("new_conversation", new Object[]{recipient}, subject, text);
    }

    public ApiCall.Result<ConversationPage> getConversationPage(long moduleId, int page, int pageSize) throws Exception {
        HashMap<String, Object> answer = api(moduleId).call("get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ApiCall.Result<ConversationPage> result = new ApiCall.Result<>();
        // Boolean.TRUE.equals counts a missing or non-Boolean "result" as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        result.data = new ConversationPage();
        result.data.conversations = new ArrayList<>();
        for (HashMap<String, Object> struct : ApiCall.structs(answer.get("list"))) {
            ForumConversation conversation = new ForumConversation();
            conversation.conversationId = (String) struct.get("conv_id");
            conversation.title = (String) struct.get("conv_subject");
            conversation.author = (String) struct.get("last_user_id");
            // These casts depend on the types the answer holds; any other type throws
            // ClassCastException.
            conversation.date = (Date) struct.get("last_conv_time");
            @SuppressWarnings("unchecked")
            HashMap<String, Object> participants = (HashMap<String, Object>) struct.get("participants");
            conversation.extra = participants;
            result.data.conversations.add(conversation);
        }
        return result;
    }

    public ApiCall.Result<ForumStatsPayload> getStatistics(long moduleId) throws Exception {
        HashMap<String, Object> answer = api(moduleId).call("get_board_stat");
        ApiCall.Result<ForumStatsPayload> result = new ApiCall.Result<>();
        // Success is set as soon as the call returns, without reading a result flag from the
        // answer.
        result.success = true;
        result.data = new ForumStatsPayload();
        result.data.totalThreads = (Integer) answer.get("total_threads");
        result.data.totalPosts = (Integer) answer.get("total_posts");
        result.data.totalMembers = (Integer) answer.get("total_members");
        result.data.activeMembers = (Integer) answer.get("active_members");
        result.data.totalOnline = (Integer) answer.get("total_online");
        result.data.guestOnline = (Integer) answer.get("guest_online");
        return result;
    }

    /**
     * The forum's online users' names.
     */
    public List<String> getOnlineUsers(long moduleId) throws Exception {
        List<String> names = new ArrayList<>();
        // Collects each entry's username.
        for (HashMap<String, Object> struct : ApiCall.structs(api(moduleId).call("get_online_users").get("list"))) {
            names.add((String) struct.get("username"));
        }
        return names;
    }

    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    public static String text(String value) {
        return (value == null) ? "" : value;
    }
}
