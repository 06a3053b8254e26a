package app.core.data.forum;

/**
 * A row of a topic list: a board (Forum) or a topic (Topic), with the fields of each.
 */
public class ForumItem extends TopicInfo {
    /**
     * The ordinals are the list's view types: Forum 0, Topic 1.
     */
    public enum ForumItemType {
        Forum, Topic
    }

    public ForumItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
