/*
 * Recent-search suggestion provider; its constructor registers the authority string and the
 * queries-only database mode with the framework base class.
 */
package com.pelnebex.deviant.util;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends
		SearchRecentSuggestionsProvider {

	public final static String AUTHORITY = "com.pelnebex.deviant.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
