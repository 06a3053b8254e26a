/*
 * Holds one article's stored fields, its enclosure's playback position, and the download and play
 * state shown in its row. compare and applyChange work as a pair over the same four fields: read,
 * star, deleted and enclosure position. When compare finds another copy different, applyChange
 * brings this one level with it.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * A row of the FeedItem table: one article, with its enclosure (media) when it has one.
 */
public class FeedItem {
    public enum FlagEnum {
        None, New
    }

    public Long feedItemId;
    /**
     * The owning feed object rather than its id; it stays null until setFeed or a direct
     * assignment fills it.
     */
    public Feed feed;
    public String title;
    public String link;
    public String description;
    public Date pubDate;
    public String guid;
    public String enclosureLink;
    public String enclosureType;
    public Long enclosureLength;
    /**
     * Boxed, so null stands for an unknown duration rather than zero.
     */
    public Integer enclosureDuration;
    /**
     * Boxed as well, so a null position and a zero position are different states, and compare
     * tells them apart.
     */
    public Integer enclosureCurrentPosition;
    public String imageLink;
    public boolean isRead;
    public boolean isStar;
    public boolean isDeleted;
    /**
     * Defaults to None, so a new item never starts with a null flag.
     */
    public FlagEnum flag = FlagEnum.None;

    /**
     * The download state the row shows (a Download.STATE_ value; -1 none, -2 never looked up).
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    public String getTitle() {
        return title;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    /**
     * Returns the same value as getEnclosureLink.
     */
    public String getMediaUrl() {
        return enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /**
     * True when the other copy shows the same state in a row: read, star, deleted and position.
     */
    public boolean compare(FeedItem other, ApplicationContext app) {
        // The position is compared with Objects.equals because it is a boxed Integer: two nulls
        // match, whereas == would compare references.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies exactly the four fields that compare checks, so compare(other, app) returns true
     * right after this call. Title, links and download state are left unchanged.
     */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
