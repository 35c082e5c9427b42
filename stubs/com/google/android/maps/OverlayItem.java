/*
 * Stand-in for com.google.android.maps.OverlayItem of the Google Maps API v1 add-on, which cannot be
 * had. Written from the callers in this tree, with only the members they use.
 */
package com.google.android.maps;

/**
 * One marker of an ItemizedOverlay: a point with a title and a snippet.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	/**
	 * Makes an item at the given point.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	/**
	 * Where the item sits on the map.
	 */
	public GeoPoint getPoint() {
		return point;
	}

	/**
	 * The item's title, as given.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The item's snippet, as given.
	 */
	public String getSnippet() {
		return snippet;
	}
}
