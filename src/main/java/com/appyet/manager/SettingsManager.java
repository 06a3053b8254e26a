/*
 * Caches six user settings in fields, read from the private "settings" file, where each missing
 * key falls back to the matching MetadataSetting field. The constructor loads them once. The two
 * setters write the file and the field together, but a value written to preferences by any other
 * route shows only after reload().
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

/**
 * The user's settings, kept in SharedPreferences, with the metadata's values as defaults.
 * Getters read the values loaded by reload().
 */
public class SettingsManager {
    public SharedPreferences preferences;
    public MetadataSetting defaults;
    public int sortOrder;
    public boolean hideRead;
    public boolean confirmMarkAllRead;
    public boolean unreadOnStar;
    public int searchMode;
    public String defaultLayout;

    public SettingsManager(Context context, MetadataSetting defaults) {
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.defaults = defaults;
        reload();
    }

    /**
     * Overwrites every cached field. This is how a value written straight to preferences, as
     * ArticleListFragmentTest does with IsConfirmMarkAllRead, reaches the getters.
     */
    public void reload() {
        sortOrder = preferences.getInt("SortOrder", defaults.SortOrder);
        hideRead = preferences.getBoolean("IsHideRead", defaults.IsHideRead);
        confirmMarkAllRead = preferences.getBoolean("IsConfirmMarkAllRead", defaults.IsConfirmMarkAllRead);
        unreadOnStar = preferences.getBoolean("IsUnreadOnStar", defaults.IsUnreadOnStar);
        searchMode = preferences.getInt("SearchMode", defaults.SearchMode);
        defaultLayout = preferences.getString("DefaultLayout", defaults.DefaultLayout);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * The file is written first, with apply() finishing in the background, and the field right
     * after, so getSortOrder() returns the new value at once.
     */
    public void setSortOrder(int sortOrder) {
        preferences.edit().putInt("SortOrder", sortOrder).apply();
        this.sortOrder = sortOrder;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    /**
     * Same pattern as setSortOrder; the other four settings have no setter here and change only
     * through preferences plus reload().
     */
    public void setHideRead(boolean hideRead) {
        preferences.edit().putBoolean("IsHideRead", hideRead).apply();
        this.hideRead = hideRead;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isUnreadOnStar() {
        return unreadOnStar;
    }

    /**
     * 1: search in the menu; 2: the search field under the toolbar.
     */
    public int getSearchMode() {
        return searchMode;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }
}
