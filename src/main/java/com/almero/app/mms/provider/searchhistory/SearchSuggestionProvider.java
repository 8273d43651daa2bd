/*
 * Backs the framework's recent-search suggestions, storing past query strings under this authority
 * in DATABASE_MODE_QUERIES.
 */
package com.almero.app.mms.provider.searchhistory;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.almero.app.mms.searchviewhistory.SuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        // Code that saves queries through SearchRecentSuggestions must pass this same authority
        // and mode.
        setupSuggestions(AUTHORITY, MODE);
    }
}
