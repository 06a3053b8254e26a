/*
 * Shows the statistics fragment for the module under a toolbar titled from the string resource.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.cool.tv.online.ro.R;

import app.forum.topic.ForumStatisticsFragment;

/**
 * The forum's statistics.
 */
public class ForumStatisticsActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before showFragment, which copies the title into the toolbar.
        setTitle(R.string.statistics);
        showFragment(savedInstanceState, new ForumStatisticsFragment(), new Bundle());
    }
}
