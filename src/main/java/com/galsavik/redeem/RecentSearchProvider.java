/*
 * A suggestions provider whose constructor registers AUTHORITY and MODE, constants that
 * RecentSearchHelper reuses to reach it.
 */
package com.galsavik.redeem;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.galsavik.redeem.provider.RecentSearches";
	public final static int MODE = DATABASE_MODE_QUERIES;  

	public RecentSearchProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
