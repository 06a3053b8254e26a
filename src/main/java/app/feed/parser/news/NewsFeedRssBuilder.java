/*
 * Reads RSS 2.0: it accepts only an "rss" root and leaves the rest to readChannel.
 */
package app.feed.parser.news;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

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
        // The image url sits at depth 4, under rss, channel and image.
        return parser.getName().equals("rss") && readChannel(parser, feed, 4);
    }
}
