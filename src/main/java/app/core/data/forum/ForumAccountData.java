package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

/**
 * A forum module's account: the forum's address and config, the session cookie and signed-in
 * user, and the boards.
 */
public class ForumAccountData {
    public long moduleId;
    public String url;
    /**
     * The session cookie, null until the forum set one.
     */
    public String session;
    public HashMap<String, Object> forumConfig;
    public ForumUser user;
    public boolean signedIn;
    public List<ForumBoard> forums;
    public List<ForumBoard> subscribedForums;

    public static class ForumUser {
        public String userId;
        public String userName;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isGuestSearchEnabled() {
        return flag("guest_search");
    }

    public boolean isSignUpEnabled() {
        return flag("sign_up");
    }

    public boolean isMessageEnabled() {
        return flag("messages");
    }

    public boolean isConversationEnabled() {
        return flag("conversations");
    }

    public boolean isPeopleEnabled() {
        return flag("people");
    }

    public boolean isStatisticsEnabled() {
        return flag("statistics");
    }

    public boolean supportsUnreadStatus() {
        return flag("unread_status");
    }

    public boolean flag(String name) {
        return forumConfig != null && Boolean.TRUE.equals(forumConfig.get(name));
    }
}
