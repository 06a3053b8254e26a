/*
 * Runs HTTP downloads of media into app storage on a cached thread pool and keeps their state in a
 * JSON index. download and resume register the target and call start. start waits for any earlier
 * transfer of that uri, marks the download queued and submits transfer, which streams the bytes
 * and moves the state to downloading, completed or failed. pause and remove only change the shared
 * Download's state; the running transfer sees the change between buffer reads and returns. The
 * three maps are keyed by the parsed uri and must stay in step, because save and transfer look up
 * each download's file by that key.
 */
package com.appyet.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.util.ErrorLogger;

/**
 * Downloads media files over HTTP into the app's storage (files/downloads), in the background,
 * keeping each one's state and progress. A paused download keeps its partial file and resumes
 * from where it stopped. Each download's request, file, state and bytes are kept in an index
 * beside the files (files/downloads/index.json), read again when the app starts.
 */
public class DownloadTracker {
    public final Context context;
    /**
     * Insertion-ordered, so the index lists downloads in the order they were added. Each single
     * call is synchronized, and save locks the map while it iterates.
     */
    public final Map<Uri, Download> downloads = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Holds the latest Future for each uri; start and remove wait up to ten seconds on it before
     * going on.
     */
    public final Map<Uri, Future<?>> transfers = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<Uri, File> files = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * A cached pool gives each running transfer its own thread and reuses idle ones.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    public final File index;

    public DownloadTracker(Context context) {
        this.context = context;
        index = new File(context.getFilesDir(), "downloads/index.json");
        // Loading in the constructor means a download that was active at the last save is
        // restarted as soon as the tracker exists.
        load();
    }

    /**
     * Reads the index; a download that was under way when the app stopped starts again.
     */
    public void load() {
        try {
            if (!index.exists()) {
                return;
            }
            // The whole index is parsed as one JSON array. A malformed entry throws and ends the
            // loop, but entries already read stay loaded.
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                Uri key = Uri.parse(entry.getString("uri"));
                Download download = new Download(new DownloadRequest(entry.getString("id"), key));
                download.state = entry.getInt("state");
                download.bytesDownloaded = entry.getLong("bytes");
                download.contentLength = entry.getLong("length");
                files.put(key, new File(entry.getString("file")));
                downloads.put(key, download);
                // A saved queued or downloading state means the app stopped mid-transfer. transfer
                // resumes from the partial file's length.
                if (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING) {
                    start(download);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Writes every download's request, file, state and bytes to the index.
     */
    public synchronized void save() {
        try {
            JSONArray entries = new JSONArray();
            synchronized (downloads) {
                for (Download download : downloads.values()) {
                    // Each download must have an entry in files under the same uri, since its path
                    // is read from there.
                    entries.put(new JSONObject().put("id", download.request.id).put("uri", download.request.uri.toString())
                            .put("file", files.get(download.request.uri).getPath()).put("state", download.state)
                            .put("bytes", download.bytesDownloaded).put("length", download.contentLength));
                }
            }
            // Creates the folder first, in case no download has created it yet.
            index.getParentFile().mkdirs();
            Files.write(index.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void download(FragmentManager fragmentManager, String id, String title, String uri, String ext, DefaultRenderersFactory renderersFactory) {
        Uri key = Uri.parse(uri);
        Download download = new Download(new DownloadRequest(id, key));
        File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        // For example, id "42" with ext "mp3" gives files/downloads/42.mp3. A second call with the
        // same uri replaces the earlier entries in both maps.
        files.put(key, new File(dir, id + "." + ext));
        downloads.put(key, download);
        start(download);
    }

    public Download getDownload(String uri) {
        return downloads.get(Uri.parse(uri));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public File getFile(String uri) {
        return files.get(Uri.parse(uri));
    }

    public void pause(String uri) {
        Download download = getDownload(uri);
        // Setting the state is the whole signal to stop. The transfer thread checks it and
        // returns, leaving the partial file on disk for resume.
        if (download != null && (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED)) {
            download.state = Download.STATE_STOPPED;
            save();
        }
    }

    public void resume(String uri) {
        Download download = getDownload(uri);
        // Only stopped or failed downloads restart; completed ones are left alone.
        if (download != null && (download.state == Download.STATE_STOPPED || download.state == Download.STATE_FAILED)) {
            start(download);
        }
    }

    /**
     * Stops the transfer, deletes the file and forgets the download.
     */
    public void remove(String uri) {
        Uri key = Uri.parse(uri);
        // Removed from the map first, so getDownload returns null at once.
        Download download = downloads.remove(key);
        if (download == null) {
            return;
        }
        // REMOVING makes the running transfer's loop exit. The wait below gives it up to ten
        // seconds to close the file before it is deleted.
        download.state = Download.STATE_REMOVING;
        Future<?> transfer = transfers.remove(key);
        try {
            if (transfer != null) {
                transfer.get(10, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        files.remove(key).delete();
        save();
    }

    /**
     * Queues the transfer, after the download's previous one (a pause) has ended.
     */
    public void start(Download download) {
        // Waiting lets a paused transfer close its stream before a new one opens the same file to
        // append. A timeout or error is only logged, and the new transfer is submitted anyway.
        Future<?> previous = transfers.get(download.request.uri);
        try {
            if (previous != null) {
                previous.get(10, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Must be set before submitting, because transfer goes on only from QUEUED.
        download.state = Download.STATE_QUEUED;
        // files.get runs inside the task, so the file is the one mapped when the task starts.
        transfers.put(download.request.uri, executor.submit(() -> transfer(download, files.get(download.request.uri))));
        save();
    }

    /**
     * Fetches the file, from the end of the partial file when there is one, until it is complete
     * or its state leaves DOWNLOADING (pause or remove).
     */
    public void transfer(Download download, File file) {
        HttpURLConnection connection = null;
        try {
            // File.length is 0 for a missing file, so a fresh download sends no Range header.
            long have = file.length();
            connection = (HttpURLConnection) new URL(download.request.uri.toString()).openConnection();
            if (have > 0) {
                // For example, 1000 bytes on disk asks for "bytes=1000-".
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            // A 206 means the server honoured the range, so the bytes are appended. A 200 sends
            // the whole file again, and the partial file is overwritten from the start.
            boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            if (!append && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode() + " for " + download.request.uri);
            }
            download.bytesDownloaded = append ? have : 0;
            // Adds the bytes already held to this response's Content-Length. For example, 1000 on
            // disk plus 4000 gives 5000. getContentLengthLong returns -1 when the header is
            // absent.
            download.contentLength = download.bytesDownloaded + connection.getContentLengthLong();
            // A pause or remove made while the connection was opening ends the task here, before
            // anything is written.
            if (download.state != Download.STATE_QUEUED) {
                return;
            }
            download.state = Download.STATE_DOWNLOADING;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so a pause takes effect within one 16 KB buffer.
                    if (download.state != Download.STATE_DOWNLOADING) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    download.bytesDownloaded += n;
                }
            }
            // Reached only when the stream ends while the state is still DOWNLOADING.
            download.state = Download.STATE_COMPLETED;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Only an active download becomes FAILED, so a pause or remove that raced the error
            // keeps its own state.
            if (download.state == Download.STATE_DOWNLOADING || download.state == Download.STATE_QUEUED) {
                download.state = Download.STATE_FAILED;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs after every way out, including early returns and errors, so the index always
            // records the final state and byte count.
            save();
        }
    }
}
