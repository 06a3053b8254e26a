/*
 * Holds one feed's stored fields and the items parsed from it. The fields are public, and each
 * accessor here only reads or writes one of them, so callers may use either the field or the
 * accessor.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the Feed table, and the document a parser reads from its link.
 */
public class Feed {
    /**
     * The document format recorded for the feed; it is set through setFeedType, and this class has
     * no getter for it.
     */
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    public Long feedId;
    public Long moduleId;
    public String guid;
    public String title;
    public String link;
    public String imageLink;
    public FeedTypeEnum feedType;
    /**
     * The Last-Modified header of the last fetch, sent back as If-Modified-Since.
     */
    public String lastModified;
    /**
     * Starts as an empty list, so a new feed has no null item list. getFeedItems hands back this
     * same list, so adding to its result adds to the feed.
     */
    public List<FeedItem> feedItems = new ArrayList<>();

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }
}
