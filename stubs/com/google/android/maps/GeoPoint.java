/*
 * Stand-in for com.google.android.maps.GeoPoint of the Google Maps API v1 add-on, which cannot be had.
 * Written from the callers in this tree (StoreMap, RetailMap, RetailMapSinglePin and their overlays),
 * with only the members they use.
 */
package com.google.android.maps;

/**
 * A point on the map in integer microdegrees: 40.5 degrees is 40500000.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	/**
	 * Makes a point from its latitude and longitude in microdegrees.
	 */
	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * The latitude in microdegrees.
	 */
	public int getLatitudeE6() {
		return latitudeE6;
	}

	/**
	 * The longitude in microdegrees.
	 */
	public int getLongitudeE6() {
		return longitudeE6;
	}

	/**
	 * Two points are equal when both coordinates are.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		return latitudeE6 == other.latitudeE6 && longitudeE6 == other.longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}
}
