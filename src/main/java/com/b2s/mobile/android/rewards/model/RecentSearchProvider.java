/*
 * Saves search queries as recent-search suggestions, registered under AUTHORITY in query-only
 * database mode.
 */
package com.b2s.mobile.android.rewards.model;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.b2s.mobile.android.provider.RecentSearches";
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public RecentSearchProvider() {
		setupSuggestions(AUTHORITY,MODE);
	}
}
