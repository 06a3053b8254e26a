/*
 * Holds the parsed app description as public lists and finds modules by Guid. getTwitterModule and
 * getForumModule first resolve the Guid to a MetadataModule, then match its Id against each
 * entry's ModuleId.
 */
package com.appyet.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The app description shipped in assets/metadata.json: settings, theme and modules.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules = new ArrayList<>();
    public List<MetadataModuleFeed> MetadataModuleFeeds = new ArrayList<>();
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls = new ArrayList<>();
    public List<MetadataModuleTwitter> MetadataModuleTwitters = new ArrayList<>();
    public List<MetadataModuleForum> MetadataModuleForums = new ArrayList<>();

    public MetadataModule getModule(String guid) {
        for (MetadataModule module : MetadataModules) {
            // The first module with an equal Guid wins; a null argument matches none.
            if (module.Guid.equals(guid)) {
                return module;
            }
        }
        return null;
    }

    public MetadataModuleTwitter getTwitterModule(String guid) {
        MetadataModule module = getModule(guid);
        for (MetadataModuleTwitter twitter : MetadataModuleTwitters) {
            // An unknown Guid leaves module null, so the loop runs to the end and null is
            // returned.
            if (module != null && twitter.ModuleId == module.Id) {
                return twitter;
            }
        }
        return null;
    }

    public MetadataModuleForum getForumModule(String guid) {
        MetadataModule module = getModule(guid);
        for (MetadataModuleForum forum : MetadataModuleForums) {
            if (module != null && forum.ModuleId == module.Id) {
                return forum;
            }
        }
        return null;
    }
}
