package com.appyet.metadata;

/**
 * A FeedQuery module's articles: Query is a WHERE condition on the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
