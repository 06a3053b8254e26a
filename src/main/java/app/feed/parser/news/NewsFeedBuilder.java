package app.feed.parser.news;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed's link (conditionally, with the Last-Modified of the last fetch) and reads the
 * document into the feed and its items; each subclass reads one format.
 */
public abstract class NewsFeedBuilder {
    public static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd"};
    public ApplicationContext app;

    public NewsFeedBuilder(ApplicationContext app) {
        this.app = app;
    }

    public FeedResult parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (feed.lastModified != null) {
                connection.setRequestProperty("If-Modified-Since", feed.lastModified);
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedResult(FeedResult.Status.NoChange, feed);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedResult(FeedResult.Status.Failed, null);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), null);
            parser.nextTag();
            feed.feedItems = new ArrayList<>();
            if (!read(parser, feed)) {
                return new FeedResult(FeedResult.Status.Failed, null);
            }
            feed.lastModified = connection.getHeaderField("Last-Modified");
            return new FeedResult(FeedResult.Status.Success, feed);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FeedResult(FeedResult.Status.Failed, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the document whose root start tag the parser is on; false when the root is not of
     * this builder's format.
     */
    public abstract boolean read(XmlPullParser parser, Feed feed) throws Exception;

    /**
     * Reads the channel (its title and image url at the given depths) and items of RSS 2.0 or
     * RDF; an RDF item's rdf:about is its guid until a guid element says otherwise.
     */
    public boolean readChannel(XmlPullParser parser, Feed feed, int imageUrlDepth) throws Exception {
        FeedItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                item = null;
            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    item = new FeedItem();
                    item.guid = parser.getAttributeValue(NewsFeedRdfBuilder.RDF, "about");
                    feed.feedItems.add(item);
                } else if (item != null) {
                    readItemField(parser, item);
                } else if (name.equals("title") && parser.getDepth() == 3) {
                    feed.title = parser.nextText().trim();
                } else if (name.equals("url") && parser.getDepth() == imageUrlDepth) {
                    feed.imageLink = parser.nextText().trim();
                }
            }
        }
        return true;
    }

    /**
     * Reads the item fields that RSS and RDF share, and the common extensions (Dublin Core date,
     * content:encoded, Media RSS images, enclosures), by local name: the parser processes
     * namespaces. Returns false for an element it does not know.
     */
    public boolean readItemField(XmlPullParser parser, FeedItem item) throws Exception {
        String name = parser.getName();
        if (name.equals("title")) {
            item.title = parser.nextText().trim();
        } else if (name.equals("link")) {
            item.link = parser.nextText().trim();
        } else if (name.equals("description") || (name.equals("encoded") && item.description == null)) {
            item.description = parser.nextText();
        } else if (name.equals("pubDate") || name.equals("date")) {
            item.pubDate = parseDate(parser.nextText());
        } else if (name.equals("guid")) {
            item.guid = parser.nextText().trim();
        } else if (name.equals("enclosure")) {
            String type = parser.getAttributeValue(null, "type");
            if (type != null && type.startsWith("image/")) {
                item.imageLink = parser.getAttributeValue(null, "url");
            } else {
                item.enclosureLink = parser.getAttributeValue(null, "url");
                item.enclosureType = type;
                item.enclosureLength = parseLong(parser.getAttributeValue(null, "length"));
            }
        } else if (name.equals("thumbnail") || (name.equals("content") && "image".equals(parser.getAttributeValue(null, "medium")))) {
            item.imageLink = parser.getAttributeValue(null, "url");
        } else {
            return false;
        }
        return true;
    }

    public static Date parseDate(String text) {
        text = text.trim();
        for (String format : DATE_FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    public static Long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception ex) {
            return null;
        }
    }
}
