package com.appyet.metadata;

/**
 * A Forum module's server: Url is the forum's XML-RPC address.
 */
public class MetadataModuleForum {
    public long ModuleId;
    public String Url;
}
