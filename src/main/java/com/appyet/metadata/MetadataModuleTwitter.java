package com.appyet.metadata;

/**
 * A Twitter module's timeline: TimelineType User (screen name in Value1), Search (query in
 * Value1), Collection (id in Value1) or List (owner in Value1, slug in Value2).
 */
public class MetadataModuleTwitter {
    public long ModuleId;
    public String ConsumerKey;
    public String ConsumerSecret;
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
