package com.appyet.manager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * An article's media: its download through the app's download tracker, and the mini player in
 * MainActivity's bottom sheet, shown only while an article is playing.
 */
public class MediaManager {
    public ApplicationContext app;
    /**
     * The MainActivity on screen, set while it exists.
     */
    public MainActivity activity;

    public MediaManager(ApplicationContext app) {
        this.app = app;
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void hideMiniPlayer() {
        setMiniPlayerState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void showMiniPlayer() {
        if (app.playingFeedItemId != null) {
            setMiniPlayerState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void setMiniPlayerState(int state) {
        if (activity != null) {
            BottomSheetBehavior.from(activity.bottomSheetFrame).setState(state);
        }
    }
}
