package app.feed.parser.news;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 2.0: rss > channel (title, image > url) > item.
 */
public class NewsFeedRssBuilder extends NewsFeedBuilder {

    public NewsFeedRssBuilder(ApplicationContext app) {
        super(app);
    }

    @Override
    public boolean read(XmlPullParser parser, Feed feed) throws Exception {
        if (!parser.getName().equals("rss")) {
            return false;
        }
        FeedItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                item = null;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    item = new FeedItem();
                    feed.feedItems.add(item);
                } else if (item != null) {
                    readItemField(parser, item);
                } else if (name.equals("title") && parser.getDepth() == 3) {
                    feed.title = parser.nextText().trim();
                } else if (name.equals("url") && parser.getDepth() == 4) {
                    feed.imageLink = parser.nextText().trim();
                }
            }
        }
        return true;
    }
}
