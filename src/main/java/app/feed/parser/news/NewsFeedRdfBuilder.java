package app.feed.parser.news;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * RSS 1.0 (RDF): rdf:RDF > channel (title), image (url), item (rdf:about, title, link,
 * description, dc:date).
 */
public class NewsFeedRdfBuilder extends NewsFeedBuilder {
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public NewsFeedRdfBuilder(ApplicationContext app) {
        super(app);
    }

    @Override
    public boolean read(XmlPullParser parser, Feed feed) throws Exception {
        if (!parser.getName().equals("RDF")) {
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
                    item.guid = parser.getAttributeValue(RDF, "about");
                    feed.feedItems.add(item);
                } else if (item != null) {
                    readItemField(parser, item);
                } else if (name.equals("title") && parser.getDepth() == 3) {
                    feed.title = parser.nextText().trim();
                } else if (name.equals("url") && parser.getDepth() == 3) {
                    feed.imageLink = parser.nextText().trim();
                }
            }
        }
        return true;
    }
}
