package app.feed.core;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.Hashtable;
import java.util.List;

/**
 * The feeds the lists know, their metadata by feed id, and the articles of FeedQuery modules.
 */
public class FeedQueryManager {
    public ApplicationContext app;
    public Hashtable<Long, MetadataModuleFeed> feedMetadataMap = new Hashtable<>();
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedMap = new Hashtable<>();

    public FeedQueryManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * The articles matching the module's MetadataModuleFeedSql condition; null when it has none.
     */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        MetadataModule metadataModule = app.metadata.getModule(module.getGuid());
        for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
            if (metadataModule != null && sql.ModuleId == metadataModule.Id) {
                return app.db.getFeedItemsWhere(sql.Query, null, limit, offset);
            }
        }
        return null;
    }
}
