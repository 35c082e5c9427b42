/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps API v1 add-on, which cannot be
 * had. Written from the callers in this tree (StoreMap, RetailMap, RetailMapSinglePin): a plain
 * Activity with the one method they must give.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/**
	 * Whether the screen shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
