package com.appyet.metadata;

/**
 * App-wide switches and the defaults of the user's settings.
 */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public String DefaultLayout;
    public int SortOrder;
    public int SearchMode;
    public boolean IsHideRead;
    public boolean IsConfirmMarkAllRead;
    public boolean IsUnreadOnStar;
    /**
     * A language tag such as "ro"; empty keeps the device's language.
     */
    public String Language;
}
