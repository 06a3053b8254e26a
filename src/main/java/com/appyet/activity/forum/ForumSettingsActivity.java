package com.appyet.activity.forum;

/**
 * The forum's settings screen: declared, and opened by no row.
 */
public class ForumSettingsActivity extends ForumActivity {
}
