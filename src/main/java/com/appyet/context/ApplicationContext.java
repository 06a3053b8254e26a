package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application: creates and holds the managers every screen reaches through
 * getApplicationContext().
 */
public class ApplicationContext extends Application {
    /**
     * No billing here: the app is never ad-free unless a test sets it.
     */
    public boolean isAdFree = false;
    /**
     * Broadcast when a sync ends, so open lists reload.
     */
    public String refreshAction;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        refreshAction = getPackageName() + ".action.REFRESH";
        recycledViewPool = new RecyclerView.RecycledViewPool();
    }

    public void clearCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
