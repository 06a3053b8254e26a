/*
 * Shows the search results fragment for the query from the intent, with the query as the title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import app.core.model.Constants.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/**
 * The topics found for ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        Bundle args = new Bundle();
        // The display mode tells the shared topic fragment to search; showFragment adds the module
        // id.
        args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
        args.putString("ARG_SEARCH_QUERY", query);
        showFragment(savedInstanceState, new ForumTopicFragment(), args);
    }
}
