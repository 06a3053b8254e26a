package app.feed.parser.news;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;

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
        return parser.getName().equals("RDF") && readChannel(parser, feed, 3);
    }
}
