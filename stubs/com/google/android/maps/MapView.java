/*
 * Stand-in for com.google.android.maps.MapView of the Google Maps API v1 add-on, which cannot be had.
 * Written from the callers in this tree (StoreMap, RetailMap, RetailMapSinglePin); no map tiles are
 * fetched or drawn. It keeps a centre and a zoom level, places points with the Web Mercator
 * projection (256 pixels round the world at level 0, twice that at each level up), draws its
 * overlays, hands them taps, and lays out child views added with MapView.LayoutParams at their map
 * points. The android:apiKey attribute of the layouts is accepted and not used.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view: a centre point and a zoom level, a list of overlays drawn over a blank map, and child
 * views pinned to map points.
 */
public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int zoomLevel = MIN_ZOOM;
	private ZoomButtonsController zoomButtonsController = null;
	/**
	 * A span asked for before the view had a size, in microdegrees; it is applied once the size is
	 * known. A negative latitude span means none is waiting.
	 */
	private int pendingLatSpanE6 = -1;
	private int pendingLonSpanE6 = -1;

	/**
	 * Made by the layout inflater from XML.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The overlays drawn over the map, first to last; taps are offered last to first.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * The controller that centres and zooms this map.
	 */
	public MapController getController() {
		return controller;
	}

	/**
	 * Accepted and not acted on: this stand-in never shows the zoom buttons by itself (Robolectric
	 * gives ZoomButtonsController no window to show them in).
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * The zoom buttons of this map, made on first use.
	 */
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
		}
		return zoomButtonsController;
	}

	/**
	 * The point at the centre of the view.
	 */
	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	/**
	 * The zoom level, from 1 (whole world) to 21.
	 */
	public int getZoomLevel() {
		return zoomLevel;
	}

	void setCenter(GeoPoint point) {
		mapCenter = point;
		moved();
	}

	int setZoom(int level) {
		pendingLatSpanE6 = -1;
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		moved();
		return zoomLevel;
	}

	/**
	 * Picks the highest zoom level at which both spans fit in the view; before the view has a size
	 * the spans are kept and used when it gets one.
	 */
	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingLatSpanE6 = latSpanE6;
			pendingLonSpanE6 = lonSpanE6;
			return;
		}
		int level = MAX_ZOOM;
		while (level > MIN_ZOOM && (spanPixels(lonSpanE6, level) > getWidth() || spanPixels(latSpanE6, level) > getHeight())) {
			level--;
		}
		setZoom(level);
	}

	private static double spanPixels(int spanE6, int level) {
		return spanE6 / 1E6 / 360.0 * worldSize(level);
	}

	private static double worldSize(int level) {
		return 256.0 * (1 << level);
	}

	/** Longitude as a fraction of the world's width, 0 at 180 west. */
	private static double worldX(int longitudeE6) {
		return longitudeE6 / 1E6 / 360.0 + 0.5;
	}

	/** Latitude as a fraction of the Mercator world's height, 0 at the top. */
	private static double worldY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * The pixel in this view where the given point lies.
	 */
	Point toPixels(GeoPoint point) {
		double size = worldSize(zoomLevel);
		int x = (int) Math.round((worldX(point.getLongitudeE6()) - worldX(mapCenter.getLongitudeE6())) * size);
		int y = (int) Math.round((worldY(point.getLatitudeE6()) - worldY(mapCenter.getLatitudeE6())) * size);
		return new Point(x + getWidth() / 2, y + getHeight() / 2);
	}

	/**
	 * The point that lies at the given pixel of this view.
	 */
	GeoPoint fromPixels(int x, int y) {
		double size = worldSize(zoomLevel);
		double wx = worldX(mapCenter.getLongitudeE6()) + (x - getWidth() / 2) / size;
		double wy = worldY(mapCenter.getLatitudeE6()) + (y - getHeight() / 2) / size;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		double longitude = (wx - 0.5) * 360.0;
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	/** The children sit at map points, so they are laid out again when the map moves. */
	private void moved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingLatSpanE6 >= 0 && w > 0 && h > 0) {
			zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Places each child at its LayoutParams point (MODE_MAP) or view pixel, moved by the offsets and
	 * then aligned to that spot by its gravity.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			int alignment = Gravity.TOP | Gravity.LEFT;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				if (params.mode == LayoutParams.MODE_MAP) {
					Point at = toPixels(params.point);
					x = at.x;
					y = at.y;
				}
				x += params.x;
				y += params.y;
				alignment = params.alignment;
			}
			int horizontal = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (horizontal == Gravity.CENTER_HORIZONTAL) {
				x -= width / 2;
			} else if (horizontal == Gravity.RIGHT) {
				x -= width;
			}
			int vertical = alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (vertical == Gravity.CENTER_VERTICAL) {
				y -= height / 2;
			} else if (vertical == Gravity.BOTTOM) {
				y -= height;
			}
			child.layout(x, y, x + width, y + height);
		}
	}

	/**
	 * Draws the overlays, then the child views above them.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Lifting the finger offers the touched point to the overlays, last to first, until one takes
	 * it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Where a child view sits on the map: at a map point (MODE_MAP) or at view pixels (MODE_VIEW),
	 * moved by x and y pixels and aligned to that spot by a Gravity alignment.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** The child is placed at point. */
		public static final int MODE_MAP = 0;
		/** The child is placed at view pixels x, y. */
		public static final int MODE_VIEW = 1;

		/** MODE_MAP or MODE_VIEW. */
		public int mode;
		/** The map point of a MODE_MAP child. */
		public GeoPoint point;
		/** Pixels added to the horizontal position. */
		public int x;
		/** Pixels added to the vertical position. */
		public int y;
		/** Gravity flags telling which part of the child sits on the position. */
		public int alignment;

		/**
		 * A child at the given map point, moved by x and y pixels, aligned by the Gravity flags.
		 */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
