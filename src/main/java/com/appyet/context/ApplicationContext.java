/*
 * Reads assets/metadata.json once at start and builds the managers from it in a fixed order;
 * screens cast getApplicationContext() to this class to reach them. The database is filled from
 * the metadata at start, and its article queries read the settings, so the settings manager is
 * made before the database.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.Tracker;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.feed.core.FeedQueryManager;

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
    /**
     * One pool of recycled views, shared by any RecyclerView that is given it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    public Long playingFeedItemId;
    public int playState;
    public Metadata metadata;
    public SettingsManager settings;
    public ThemeManager themeManager;
    public Tracker tracker;
    public DatabaseHelper db;
    public SyncManager syncManager;
    public FeedQueryManager feedQueryManager;
    public MediaManager mediaManager;
    public ForumManager forumManager;
    public Preferences preferences;
    public ForumState forumState;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // A package com.example, for instance, gives com.example.action.REFRESH.
        refreshAction = getPackageName() + ".action.REFRESH";
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // Try-with-resources closes the reader; a missing or unreadable file stops the start with
        // IllegalStateException, since every manager below needs the metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json", ex);
        }
        // Order matters: metadata before everything, settings before the database, whose article
        // queries read them.
        settings = new SettingsManager(this, metadata.MetadataSetting);
        themeManager = new ThemeManager(metadata.MetadataTheme);
        tracker = new Tracker();
        db = new DatabaseHelper(this);
        // Seeds modules and feeds on every start; rows already stored are kept.
        db.fill(metadata);
        syncManager = new SyncManager(this);
        feedQueryManager = new FeedQueryManager(this);
        mediaManager = new MediaManager(this);
        new ExoDownLoadManger(this);
        forumManager = new ForumManager(this);
        preferences = new Preferences(this);
        forumState = new ForumState();
    }

    /**
     * The screens start activities from this context, which needs a new task for them.
     */
    @Override
    public void startActivity(Intent intent) {
        // addFlags changes and returns the same intent, so the caller's intent keeps the flag.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onTerminate() {
        db.close();
        super.onTerminate();
    }

    public int getActiveSyncCount() {
        // Reads the sync manager's counter of running syncs.
        return syncManager.activeCount.get();
    }

    public void clearCache() {
        // Only the in-memory image caches are cleared.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
