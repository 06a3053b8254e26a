/*
 * Holds one topic's fields for lists. ApiCall.topic fills some of them from a forum struct, and
 * ForumItem extends the class with board fields for mixed rows. Fields that are never set stay
 * null, false or 0.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A topic as the forum lists it.
 */
public class TopicInfo {
    public String forumId;
    public String topicId;
    public String title;
    public String prefix;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isUnread;
    public boolean isSubscribed;
    /**
     * Counts are 0 when the forum gave no Integer value for them.
     */
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorId;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public String avatarUrl;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String lastPostId;
    public String lastPosterId;
    public String lastPosterName;
    public String postId;
    public String postTitle;
    public String postForumName;
}
