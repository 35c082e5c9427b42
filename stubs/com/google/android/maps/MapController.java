/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps API v1 add-on, which cannot
 * be had. Written from the callers in this tree (StoreMap, RetailMap, RetailMapSinglePin), with only
 * the members they use; it moves its MapView at once, without animation.
 */
package com.google.android.maps;

/**
 * Centres and zooms one MapView; the view keeps the centre and zoom level it is given.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Centres the map on the given point.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Sets the zoom level, kept within 1 to 21, and returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	/**
	 * Zooms in one level; false when already at the highest.
	 */
	public boolean zoomIn() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before + 1) != before;
	}

	/**
	 * Zooms out one level; false when already at the lowest.
	 */
	public boolean zoomOut() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before - 1) != before;
	}

	/**
	 * Zooms to the highest level at which the given latitude and longitude spans, in microdegrees,
	 * fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
