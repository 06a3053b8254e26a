/*
 * Tests that the RSS, Atom and RDF builders fetch a feed from a local stub server and parse it
 * into a FeedResult carrying a status, the feed title and its items with links, dates, enclosures
 * and images. Each test points a fresh Feed at a path under StubServer.BASE, so setUp starts the
 * server before any parse. Each builder returns Failed for a document of another format and for a
 * path the stub doesn't serve. The last test also relies on a successful parse storing
 * lastModified on the Feed it was given, so a second parse of that same object reports NoChange.
 */
package app.feed.parser.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.appyet.StubServer;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedBuilderTest {
    public ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        // The server must be running before setUp ends, because every parse fetches over it.
        StubServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a Feed whose only set field is its link, e.g. "show.rss" gives StubServer.BASE +
     * "/feeds/show.rss".
     */
    public static Feed feed(String name) {
        Feed feed = new Feed();
        feed.setLink(StubServer.BASE + "/feeds/" + name);
        return feed;
    }

    @Test
    public void rssGivesChannelItemsEnclosuresAndImages() {
        FeedResult result = new NewsFeedRssBuilder(app).parse(feed("show.rss"));
        assertEquals(FeedResult.Status.Success, result.getStatus());
        assertEquals("The Show", result.getFeed().getTitle());
        FeedItem first = result.getFeed().getFeedItems().get(0);
        assertEquals("Episode 1", first.getTitle());
        assertEquals(StubServer.BASE + "/articles/show.rss/1", first.link);
        assertEquals(StubServer.BASE + "/articles/show.rss/1", first.guid);
        assertEquals("Part 1 of The Show.", first.description);
        // Compared in epoch milliseconds, so the parsed date must match to the millisecond, time
        // zone included.
        assertEquals(1793494800000L, first.pubDate.getTime());
        assertEquals(StubServer.BASE + "/media/show-1.mp3", first.getEnclosureLink());
        assertEquals("audio/mpeg", first.enclosureType);
        // enclosureLength is a Long, so the expected value is boxed as a Long; a plain int would
        // box to Integer and fail equals.
        assertEquals(Long.valueOf(3000000), first.enclosureLength);
        // A fresh builder on a second feed; index 9 is its tenth item, the one checked for an
        // image link.
        FeedItem tenth = new NewsFeedRssBuilder(app).parse(feed("news.rss")).getFeed().getFeedItems().get(9);
        assertEquals(StubServer.BASE + "/images/10.png", tenth.imageLink);
    }

    @Test
    public void atomAndRdfGiveTheirEntries() {
        FeedResult atom = new NewsFeedAtomBuilder(app).parse(feed("tech.atom"));
        assertEquals(FeedResult.Status.Success, atom.getStatus());
        assertEquals("Tech Notes", atom.getFeed().getTitle());
        FeedItem entry = atom.getFeed().getFeedItems().get(1);
        assertEquals("Tech note 2", entry.getTitle());
        assertEquals(StubServer.BASE + "/articles/tech.atom/2", entry.link);
        // The Atom entry's guid is expected to equal its link.
        assertEquals(entry.link, entry.guid);
        assertEquals(1793498400000L, entry.pubDate.getTime());
        assertEquals("Part 2 of Tech Notes.", entry.description);

        FeedResult rdf = new NewsFeedRdfBuilder(app).parse(feed("world.rdf"));
        assertEquals(FeedResult.Status.Success, rdf.getStatus());
        assertEquals("World Report", rdf.getFeed().getTitle());
        assertEquals(8, rdf.getFeed().getFeedItems().size());
        FeedItem item = rdf.getFeed().getFeedItems().get(0);
        assertEquals("World report 1", item.getTitle());
        assertEquals(StubServer.BASE + "/articles/world.rdf/1", item.guid);
        assertNotNull(item.pubDate);
    }

    @Test
    public void otherKindsFailAndAnUnchangedFeedIsNoChange() {
        assertEquals(FeedResult.Status.Failed, new NewsFeedRssBuilder(app).parse(feed("tech.atom")).getStatus());
        assertEquals(FeedResult.Status.Failed, new NewsFeedAtomBuilder(app).parse(feed("world.rdf")).getStatus());
        assertEquals(FeedResult.Status.Failed, new NewsFeedRdfBuilder(app).parse(feed("news.rss")).getStatus());
        assertEquals(FeedResult.Status.Failed, new NewsFeedRssBuilder(app).parse(feed("missing.rss")).getStatus());
        // parseDate is static and gives null for text it can't read instead of throwing.
        assertNull(NewsFeedBuilder.parseDate("yesterday"));

        // The same Feed object is reused so that the lastModified stored by the first parse
        // reaches the second one.
        Feed feed = feed("tech.atom");
        assertEquals(FeedResult.Status.Success, new NewsFeedAtomBuilder(app).parse(feed).getStatus());
        assertNotNull(feed.lastModified);
        assertEquals(FeedResult.Status.NoChange, new NewsFeedAtomBuilder(app).parse(feed).getStatus());
    }
}
