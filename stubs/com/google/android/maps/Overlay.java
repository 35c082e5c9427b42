/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps API v1 add-on, which cannot be had.
 * Written from the callers in this tree: MapView keeps a list of these, draws them and offers them
 * taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map. The base draws nothing and takes no taps.
 */
public class Overlay {

	/**
	 * Draws this overlay on the map view's canvas; the base draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Offered a tap at the given point; returns true when the tap was handled. The base takes none.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
