package app.feed.model;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the feeds whose articles it lists together.
 */
public class FeedGroup {
    public List<Long> feedIds;
}
