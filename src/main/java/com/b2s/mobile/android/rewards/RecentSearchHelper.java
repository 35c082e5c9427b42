/*
 * Saves queries to, and clears, the recent-search suggestions of one provider authority; each
 * method builds its own SearchRecentSuggestions with mode 1, which records queries only.
 */
package com.b2s.mobile.android.rewards;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

/**
 *  Wrapper around the recent search suggestions.
 */
public class RecentSearchHelper {
	
	public void saveSearch(Context context, String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
				"com.b2s.mobile.android.provider.RecentSearches", 1);
		// Null means no second suggestion line is stored.
		suggestions.saveRecentQuery(query, null);
	}
	
	public void clearHistory(Context context) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
				"com.b2s.mobile.android.provider.RecentSearches", 1);
		suggestions.clearHistory();
	}
}
