package app.core.data.forum;

/**
 * The forum's counts; a count the forum does not give stays null.
 */
public class ForumStatsPayload {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
