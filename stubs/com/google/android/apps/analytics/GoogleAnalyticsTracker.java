/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker, the Google Analytics SDK v1
 * for Android, which cannot be had. Written from its one caller here, GoogleAnalyticsProvider, with
 * only the methods it uses. Nothing is sent: page views and events are kept in the lists below and
 * written to android.util.Log.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one tracker of the process: start it with an account, then track page views and events.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	/**
	 * The pages tracked, oldest first.
	 */
	public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The events tracked, oldest first, each as "category|action|label|value".
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private String accountId = null;

	private GoogleAnalyticsTracker() {
	}

	/**
	 * The tracker of the process.
	 */
	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts tracking for the given account; hits would be sent every dispatchPeriod seconds.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.d(TAG, "start " + accountId + ", dispatch every " + dispatchPeriod + " s");
	}

	/**
	 * Tracks a view of the given page.
	 */
	public void trackPageView(String page) {
		pageViews.add(page);
		Log.d(TAG, accountId + " page view " + page);
	}

	/**
	 * Tracks an event.
	 */
	public void trackEvent(String category, String action, String label, int value) {
		String event = category + "|" + action + "|" + label + "|" + value;
		events.add(event);
		Log.d(TAG, accountId + " event " + event);
	}

	/**
	 * Would send the hits tracked; here the hits stay in the lists and their count is logged.
	 * Returns true.
	 */
	public boolean dispatch() {
		Log.d(TAG, accountId + " dispatch: " + pageViews.size() + " page views, " + events.size() + " events");
		return true;
	}

	/**
	 * Stops tracking for the account.
	 */
	public void stop() {
		Log.d(TAG, "stop " + accountId);
		accountId = null;
	}
}
