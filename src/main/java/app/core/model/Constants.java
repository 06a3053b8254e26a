package app.core.model;

public class Constants {
    /**
     * Which topics a forum topic list shows.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /**
     * Screens reported to the tracker.
     */
    public enum TrackedScreen {
        FeedArticleView
    }
}
