package com.galsavik.redeem;

import android.content.Context;
import android.provider.SearchRecentSuggestions;

public class RecentSearchHelper extends com.b2s.mobile.android.rewards.RecentSearchHelper {

	@Override
	public void saveSearch(Context c, String searchTerm) {
		// Saves and clears recent search terms through SearchRecentSuggestions. It uses
		// RecentSearchProvider's authority and mode, so writes reach the store that the provider
		// serves.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(c, RecentSearchProvider.AUTHORITY,
				RecentSearchProvider.MODE);
		// The second line of the suggestion is null because the provider's mode stores only one
		// line per query.
		suggestions.saveRecentQuery(searchTerm, null);
	}
	
	@Override
	public void clearHistory(Context c) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(c, RecentSearchProvider.AUTHORITY,
				RecentSearchProvider.MODE);
		suggestions.clearHistory();
	}
}
