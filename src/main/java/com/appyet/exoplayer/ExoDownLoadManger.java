package com.appyet.exoplayer;

import android.content.Context;

/**
 * The app's one download manager, created by ApplicationContext; its tracker holds the downloads.
 */
public class ExoDownLoadManger {
    public static ExoDownLoadManger single;
    public DownloadTracker downloadTracker;

    public ExoDownLoadManger(Context context) {
        downloadTracker = new DownloadTracker(context);
        single = this;
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
