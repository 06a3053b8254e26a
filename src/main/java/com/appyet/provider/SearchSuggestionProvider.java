package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent article searches, offered as suggestions by the search view.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.cool.tv.online.ro.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
