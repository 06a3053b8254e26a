package com.google.android.exoplayer2.offline;

/**
 * Stands in for ExoPlayer 2's offline.Download (not served here): a download's request, state
 * (the library's STATE_ values) and progress. The app's DownloadTracker moves the state.
 */
public final class Download {
    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_REMOVING = 5;

    public final DownloadRequest request;
    public volatile int state = STATE_QUEUED;
    public volatile long contentLength = -1;
    public volatile long bytesDownloaded;

    public Download(DownloadRequest request) {
        this.request = request;
    }

    /**
     * 0 to 100, or -1 while the length is unknown.
     */
    public float getPercentDownloaded() {
        if (state == STATE_COMPLETED) {
            return 100f;
        }
        return contentLength > 0 ? bytesDownloaded * 100f / contentLength : -1f;
    }
}
