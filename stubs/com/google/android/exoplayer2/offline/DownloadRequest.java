package com.google.android.exoplayer2.offline;

import android.net.Uri;

/**
 * Stands in for ExoPlayer 2's offline.DownloadRequest (not served here): what to download.
 */
public final class DownloadRequest {
    public final String id;
    public final Uri uri;

    public DownloadRequest(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }
}
