/*
 * Reads an Atom document into the feed: it accepts only a "feed" root, then walks each event to
 * the end of the document. The current entry decides whether an element belongs to the feed or to
 * an entry. Entry links (by rel), id, dates and summary or content are read here. Any other
 * element inside an entry goes to the shared readItemField, so entry titles are read there. parse
 * has already put the parser on the root start tag and given the feed an empty item list.
 */
package app.feed.parser.news;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Atom: feed (title, logo) > entry (title, link rel alternate or enclosure, id, published or
 * updated, summary or content).
 */
public class NewsFeedAtomBuilder extends NewsFeedBuilder {

    public NewsFeedAtomBuilder(ApplicationContext app) {
        super(app);
    }

    @Override
    public boolean read(XmlPullParser parser, Feed feed) throws Exception {
        if (!parser.getName().equals("feed")) {
            return false;
        }
        // A null item means the parser is outside any entry. It is set when an entry starts and
        // cleared when it ends, so feed-level title and logo are never taken from an entry.
        FeedItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                item = null;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("entry")) {
                    item = new FeedItem();
                    feed.feedItems.add(item);
                } else if (item == null) {
                    if (name.equals("title")) {
                        feed.title = parser.nextText().trim();
                    } else if (name.equals("logo") || (name.equals("icon") && feed.imageLink == null)) {
                        feed.imageLink = parser.nextText().trim();
                    }
                } else if (name.equals("link")) {
                    String rel = parser.getAttributeValue(null, "rel");
                    // A link with no rel is taken as the article link. A later alternate link
                    // overwrites an earlier one.
                    if (rel == null || rel.equals("alternate")) {
                        item.link = parser.getAttributeValue(null, "href");
                    } else if (rel.equals("enclosure")) {
                        item.enclosureLink = parser.getAttributeValue(null, "href");
                        item.enclosureType = parser.getAttributeValue(null, "type");
                        // A missing length attribute becomes the string "null" here, which
                        // parseLong turns into a null length through its catch.
                        item.enclosureLength = parseLong(String.valueOf(parser.getAttributeValue(null, "length")));
                    }
                } else if (name.equals("id")) {
                    item.guid = parser.nextText().trim();
                } else if (name.equals("published") || (name.equals("updated") && item.pubDate == null)) {
                    item.pubDate = parseDate(parser.nextText());
                } else if (name.equals("summary") || (name.equals("content") && item.description == null)) {
                    item.description = parser.nextText();
                } else {
                    readItemField(parser, item);
                }
            }
        }
        // Reaching the end of the document counts as success, even when no entries were found.
        return true;
    }
}
