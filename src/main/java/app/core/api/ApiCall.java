/*
 * Talks to a forum module's XML-RPC server and turns its replies into app objects. The constructor
 * points the client at account.url and installs a transport that adds the stored cookie to each
 * request and saves a new one from each response into account.session, so sign-in state carries
 * over to every later call on the same account object. call returns the raw reply struct; action
 * reduces it to a success flag and message, and topics maps it to TopicInfo objects through
 * structs and topic. The static mappers copy struct keys into fields, reading missing booleans as
 * false and missing counts as 0.
 */
package app.core.api;

import app.core.data.forum.ForumAccountData;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.TopicInfo;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An XML-RPC client of a forum module's server. Structs stay HashMap<String, Object> and base64
 * values byte[]; the session cookie the forum sets (at sign-in) is kept in the account and sent
 * with every later call.
 */
public class ApiCall {
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public final ForumAccountData account;
    public final XmlRpcClient client = new XmlRpcClient();

    public ApiCall(ForumAccountData account) throws IOException {
        this.account = account;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // new URL throws MalformedURLException, which is an IOException, when account.url is not a
        // valid address; that is why the constructor declares IOException.
        config.setServerURL(new URL(account.url));
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
        // The factory runs for each request, so every transport reads account.session at that
        // moment, not when this ApiCall was built.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected URLConnection newURLConnection(URL url) throws IOException {
                URLConnection connection = super.newURLConnection(url);
                if (account.session != null) {
                    connection.setRequestProperty("Cookie", account.session);
                }
                return connection;
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                // Only the cookie's name=value part is kept, so "sid=abc; Path=/; HttpOnly"
                // becomes "sid=abc". A response without Set-Cookie leaves the stored session
                // unchanged.
                String cookie = getURLConnection().getHeaderField("Set-Cookie");
                if (cookie != null) {
                    account.session = cookie.split(";", 2)[0];
                }
                return in;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> call(String method, Object... params) throws XmlRpcException {
        // The reply is cast to a struct, so a method that answers with an array or a scalar fails
        // here with ClassCastException.
        return (HashMap<String, Object>) client.execute(method, params);
    }

    public ActionResult action(String method, Object... params) throws XmlRpcException {
        HashMap<String, Object> answer = call(method, params);
        ActionResult result = new ActionResult();
        // Only a Boolean true counts as success, so a missing or non-Boolean result gives false.
        // message is null when result_text is absent.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> structs(Object array) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        if (array != null) {
            // A null array gives an empty list. A value that is not an array, or an element that
            // is not a struct, throws ClassCastException.
            for (Object struct : (Object[]) array) {
                list.add((HashMap<String, Object>) struct);
            }
        }
        return list;
    }

    /**
     * A call that lists topics; a refusal (result false) is thrown with the forum's message.
     */
    public List<TopicInfo> topics(String method, Object... params) throws XmlRpcException {
        HashMap<String, Object> answer = call(method, params);
        // Only an explicit false is a refusal. A reply without result is read as a topic list, and
        // a missing topics array gives an empty list.
        if (Boolean.FALSE.equals(answer.get("result"))) {
            throw new XmlRpcException((String) answer.get("result_text"));
        }
        List<TopicInfo> topics = new ArrayList<>();
        for (HashMap<String, Object> struct : structs(answer.get("topics"))) {
            topics.add(topic(struct));
        }
        return topics;
    }

    public static TopicInfo topic(HashMap<String, Object> s) {
        TopicInfo topic = new TopicInfo();
        topic.forumId = (String) s.get("forum_id");
        topic.topicId = (String) s.get("topic_id");
        topic.title = (String) s.get("topic_title");
        topic.authorId = (String) s.get("topic_author_id");
        topic.authorName = (String) s.get("topic_author_name");
        topic.avatarUrl = (String) s.get("icon_url");
        topic.shortContent = (String) s.get("short_content");
        topic.replyCount = number(s.get("reply_number"));
        topic.viewCount = number(s.get("view_number"));
        topic.likeCount = number(s.get("like_count"));
        topic.postTime = (Date) s.get("post_time");
        topic.lastReplyTime = (Date) s.get("last_reply_time");
        topic.lastPosterName = (String) s.get("last_reply_author_name");
        topic.isClosed = Boolean.TRUE.equals(s.get("is_closed"));
        topic.isSubscribed = Boolean.TRUE.equals(s.get("is_subscribed"));
        topic.isUnread = Boolean.TRUE.equals(s.get("new_post"));
        return topic;
    }

    public static ForumBoard board(HashMap<String, Object> s) {
        ForumBoard board = new ForumBoard();
        board.id = (String) s.get("forum_id");
        board.parentId = (String) s.get("parent_id");
        board.name = (String) s.get("forum_name");
        board.description = (String) s.get("description");
        board.logoUrl = (String) s.get("logo_url");
        // A board with sub_only true holds only sub-boards and is marked as a category.
        board.isCategory = Boolean.TRUE.equals(s.get("sub_only"));
        board.isUnread = Boolean.TRUE.equals(s.get("new_post"));
        return board;
    }

    public static int number(Object value) {
        // Only Integer values pass; null, a Long or a String such as "12" all give 0.
        return (value instanceof Integer) ? (Integer) value : 0;
    }

    /**
     * The topic's web address on the forum, its title made part of the path.
     */
    public static String buildTopicShareUrl(ForumAccountData account, String topicId, String title, String forumId, boolean isAnnouncement) {
        // The title is lower-cased and each run of characters outside a-z and 0-9 becomes one
        // hyphen. Topic 42 titled "Hello, World!" in forum 7 gives account.url +
        // "/topic/42-hello-world-?forum=7". A null title leaves just "42-".
        String slug = (title == null) ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        return account.url + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + "-" + slug + "?forum=" + forumId;
    }
}
