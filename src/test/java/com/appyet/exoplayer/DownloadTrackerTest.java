/*
 * Runs the download tracker against the local StubServer, whose media URLs name the body size in
 * ?size=. The tests cover a download running to completion with the exact bytes, and a pause that
 * keeps a partial file before resume finishes it and remove deletes it. They also cover a second
 * manager built over the same app that reads back completed and stopped downloads but not removed
 * ones. Downloads advance while the test thread sleeps, so the tests poll the Download objects'
 * state and byte counts instead of waiting for a callback.
 */
package com.appyet.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.StubServer;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTrackerTest {
    public ApplicationContext app;
    public DownloadTracker tracker;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * Polls every 50 ms for at most 300 rounds, about 15 seconds. The final assertion then reports
     * the last state seen instead of hanging.
     */
    public static void await(Download download, int state) throws Exception {
        for (int i = 0; i < 300 && download.state != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, download.state);
    }

    /**
     * Byte i of the expected body is i mod 251, so the values run 0 to 250 and start over. For
     * example, byte 251 is 0 again.
     */
    public static byte[] expected(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i % 251);
        }
        return bytes;
    }

    /**
     * Builds a feed item carrying only the enclosure link, the same URL the tracker's own calls
     * use to find the download.
     */
    public FeedItem item(String url) {
        FeedItem item = new FeedItem();
        item.enclosureLink = url;
        return item;
    }

    @Test
    public void downloadCompletesWithTheFileOnDisk() throws Exception {
        String url = StubServer.BASE + "/media/a.mp3?size=200000";
        tracker.download(null, "7", "A", url, "mp3", new DefaultRenderersFactory(app));
        Download download = tracker.getDownload(url);
        // The request id is the string passed to download. The URL is only the lookup key.
        assertEquals("7", download.request.id);
        await(download, Download.STATE_COMPLETED);
        assertEquals(100f, download.getPercentDownloaded(), 0f);
        assertArrayEquals(expected(200000), Files.readAllBytes(tracker.getFile(url).toPath()));
        assertEquals(1, tracker.getDownloads().size());
    }

    @Test
    public void pauseKeepsThePartialFileResumeCompletesAndRemoveDeletes() throws Exception {
        String url = StubServer.BASE + "/media/b.mp3?size=3000000";
        tracker.download(null, "8", "B", url, "mp3", new DefaultRenderersFactory(app));
        Download download = tracker.getDownload(url);
        await(download, Download.STATE_DOWNLOADING);
        // Waits for the first bytes so the pause lands mid-transfer. A pause before any data would
        // leave no partial file to measure.
        while (download.bytesDownloaded == 0) {
            Thread.sleep(10);
        }
        app.mediaManager.pauseDownload(item(url));
        // The assertion expects the state to be STOPPED as soon as pauseDownload returns, without
        // polling.
        assertEquals(Download.STATE_STOPPED, download.state);
        // Gives the transfer time to halt, so the length read next does not grow under the
        // assertion.
        Thread.sleep(200);
        File file = tracker.getFile(url);
        long partial = file.length();
        // A partial file must be strictly between empty and the full 3000000 bytes.
        assertTrue(partial > 0 && partial < 3000000);
        assertTrue(download.getPercentDownloaded() < 100f);

        app.mediaManager.resumeDownload(item(url));
        await(download, Download.STATE_COMPLETED);
        assertArrayEquals(expected(3000000), Files.readAllBytes(file.toPath()));

        app.mediaManager.removeDownload(item(url));
        assertFalse(file.exists());
        assertNull(tracker.getDownload(url));
    }

    @Test
    public void aRestartKeepsCompletedAndPausedDownloadsAndForgetsRemovedOnes() throws Exception {
        String done = StubServer.BASE + "/media/c.mp3?size=100000";
        String paused = StubServer.BASE + "/media/d.mp3?size=3000000";
        String removed = StubServer.BASE + "/media/e.mp3?size=1000";
        // A null renderers factory is accepted here, unlike in the tests above.
        tracker.download(null, "1", "C", done, "mp3", null);
        tracker.download(null, "2", "D", paused, "mp3", null);
        tracker.download(null, "3", "E", removed, "mp3", null);
        await(tracker.getDownload(done), Download.STATE_COMPLETED);
        await(tracker.getDownload(removed), Download.STATE_COMPLETED);
        tracker.remove(removed);
        while (tracker.getDownload(paused).bytesDownloaded == 0) {
            Thread.sleep(10);
        }
        tracker.pause(paused);
        Thread.sleep(200);
        long partial = tracker.getFile(paused).length();

        // A second manager built over the same application stands for a restart. It knows only
        // what the first left behind.
        DownloadTracker restarted = new ExoDownLoadManger(app).getExoDownloadTracker();
        assertEquals(Download.STATE_COMPLETED, restarted.getDownload(done).state);
        assertNull(restarted.getDownload(removed));
        Download resumed = restarted.getDownload(paused);
        assertEquals(Download.STATE_STOPPED, resumed.state);
        // The stopped download's byte count after the restart equals the partial file's length
        // before it.
        assertEquals(partial, resumed.bytesDownloaded);
        restarted.resume(paused);
        await(resumed, Download.STATE_COMPLETED);
        assertArrayEquals(expected(3000000), Files.readAllBytes(restarted.getFile(paused).toPath()));
    }
}
