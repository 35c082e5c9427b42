/*
 * Sends page views and events to the Google Analytics tracker and inherits the no-op bodies of
 * NoProvider for every screen-specific method. initTracking must run first, because it fills the
 * static tracker that trackPage and trackEvent use. shutDown sends pending hits, stops the tracker
 * and sets the field to null.
 */
package com.b2s.mobile.android.analytics;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Hashtable;
import java.util.List;

public class GoogleAnalyticsProvider extends NoProvider {
	public static GoogleAnalyticsTracker tracker;

	public void trackPage(String page,String appVersion, List<String> hierarchy,String referringPage,Hashtable<String,String> contextData) {
		tracker.trackPageView(page);
	}

	public void trackEvent(String category, String action) {
		// Sends an empty label and a value of 0, because callers supply only category and action.
		tracker.trackEvent(category, action, "", 0);
	}

	public void initTracking(Context context) {
		tracker = GoogleAnalyticsTracker.getInstance();

		// Dispatch collected hits every 30 seconds
        tracker.start("UA-00000000-1", 30, context);
	}

	public void shutDown() {
		tracker.dispatch();
        tracker.stop();
        tracker = null;
	}
}
