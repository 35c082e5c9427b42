/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps API v1 add-on, which cannot
 * be had. Written from the callers in this tree (StoreItemizedOverlay, RetailItemizedOverlay,
 * RetailItemizedOverlaySinglePin), with only the members they use and what MapView needs to draw
 * the items and hand them taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. Subclasses give size() and createItem(int); populate() reads them, and
 * getItem(int) answers from what populate last read.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * Makes the overlay; every item is drawn with the given marker, at the marker's bounds.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that the middle of its bottom edge sits on the item's point, and
	 * returns the marker.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = Math.max(0, marker.getIntrinsicWidth());
		int height = Math.max(0, marker.getIntrinsicHeight());
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/**
	 * Makes the item at index i; called by populate for every index below size().
	 */
	protected abstract Item createItem(int i);

	/**
	 * The number of items the subclass holds.
	 */
	public abstract int size();

	/**
	 * Reads the items again from size() and createItem(int).
	 */
	protected final void populate() {
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
	}

	/**
	 * The item at the given index as read by the last populate().
	 */
	public final Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * Called when the item at the given index is tapped; returns true when the tap was handled.
	 * The base handles none.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Passes the tap to onTap(int) for the topmost item whose marker covers the tapped point,
	 * edges included, so a tap right on an item's point reaches it.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(items.get(i).getPoint());
			int x = tap.x - at.x;
			int y = tap.y - at.y;
			if (x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Draws the marker at each item's point.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point at = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
