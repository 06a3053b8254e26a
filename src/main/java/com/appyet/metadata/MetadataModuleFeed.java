/*
 * One subscribed feed, tied to its module by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
