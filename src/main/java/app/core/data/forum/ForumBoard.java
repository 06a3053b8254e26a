package app.core.data.forum;

/**
 * A board of the forum; parentId is "-1" for a top-level board or category.
 */
public class ForumBoard {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean isCategory;
    public boolean isUnread;
}
