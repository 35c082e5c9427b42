package com.galsavik.redeem.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galsavik.redeem.R;
import com.galsavik.redeem.model.RetailItemizedOverlaySinglePin;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that pins only the retailers passed in with the intent and centres on the first. It
 * has no search.
 */
public class RetailMapSinglePin extends MapActivity {
	/**
	 * Class.toString() starts with "class ", so the key is "class
	 * com.galsavik.redeem.activity.RetailMapSinglePin.retail_records".
	 */
	public static final String INTENT_RETAIL_RECORDS = RetailMapSinglePin.class + ".retail_records";
		
	// views references
	private MapView 			mapView = null;
	private MapController 		mapController = null;
	private List<Overlay>		mapOverlays = null;
	private RetailItemizedOverlaySinglePin itemizedoverlay = null;
	
	// locally cached results
	private ArrayList<Retailer> retailers = null;
	
	// panel used with pin tap action
	private PopupPanel 			panel = null;

	private Drawable 			storePin = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// uch auth token NOT present - do NOT show screen
		if (!NetworkData.isAuthTokenValid()) {
			finish(); // exitting with faulty token
			return;
		}
				
		// layout
		setContentView(R.layout.retail_map_single_pin);
		
		// dropping pin overlay on map
		mapView = (MapView) findViewById(R.id.mapview);
		
		loadTitleLogo();
		
		mapView.setBuiltInZoomControls(true);
		mapOverlays = mapView.getOverlays();
		
		storePin = getResources().getDrawable(R.drawable.droppin);				
		itemizedoverlay = new RetailItemizedOverlaySinglePin(storePin, this);
		
		mapController = mapView.getController();
		// Fixed zoom; unlike RetailMap, nothing re-zooms to fit the pins.
		mapController.setZoom(14);			
		
		panel = new PopupPanel(R.layout.retail_map_popup);

		// hide popup panel if zoom control is tapped
		ZoomButtonsController zoomButton = mapView.getZoomButtonsController();
		// Setting this listener replaces the built-in zoom handling, so onZoom must call
		// zoomIn/zoomOut itself.
		ZoomButtonsController.OnZoomListener listener = new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				if (visible && panel.isVisible)
				{
					panel.hide();
				}
			}
			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn)
				{
					mapController.zoomIn();
				}
				else
				{
					mapController.zoomOut();
				}
			}
		};
		zoomButton.setOnZoomListener(listener);
		
		RetailItemizedOverlaySinglePin.assign(panel);
		
		// Must stay last: populateMap uses the overlay and controller set up above.
		handleIntent(getIntent());		
	}
	
	// OnResume()
	@Override
	protected void onResume() {
		super.onResume();
		
		// uch auth token NOT present - do NOT show screen
		if (!NetworkData.isAuthTokenValid()) {
			finish(); // exitting with faulty token
			return;
		}		
	}
	
	/**
	 * Handle intents for map list
	 */
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void loadTitleLogo() {
		View logoView = findViewById(R.id.title_logo);
		if (logoView instanceof RemoteImageView) {
			RemoteImageView logoImage = (RemoteImageView)logoView;
			logoImage.setURI(MobileRewards.getAppSettings().getImageURL());
			logoImage.loadImage();			
		}
	}

	/**
	 * Show the retailer records passed in with a view intent
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// Only view-action intents carry records. Any other intent leaves the map unpopulated.
		if (RetailDetail.INTENT_VIEW_ACTION.equals(intent.getAction())) {
			retailers = (ArrayList<Retailer>)(ArrayList<?>)intent.getSerializableExtra(INTENT_RETAIL_RECORDS);
			
			// we must populate screen
			populateMap(retailers);				
		}
	}
	
	private void populateMap(List<Retailer> retailers) {
		// clear out currently shown overlay
		mapOverlays.clear();
		itemizedoverlay.clearOverlayes();
		mapView.invalidate();
		
		// add a pin for each retailer
		ArrayList<GeoPoint> pointList = new ArrayList<GeoPoint> (retailers.size());
		for (Retailer retailRecord : retailers) {
			Retailer r = retailRecord;
			
			// update the location based off latitude / longitude of the retailer
			GeoPoint p = new GeoPoint((int)(r.getLocationLat() * 1E6), (int)(r.getLocationLong() * 1E6));
			pointList.add(p);
			
			OverlayItem overlayitem = new OverlayItem(p, r.getName(), r.getAddress().toString());
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);			
		}
		itemizedoverlay.addRetailList(retailers);
		
		// center map on the first retailer
		moveMap(pointList);	
	}
	
	private void moveMap(ArrayList<GeoPoint> pointList) {
		
		// Needs at least one retailer; an empty list makes get(0) throw.
		GeoPoint p = pointList.get(0);		
		mapController.animateTo(p);		
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * PopupPanel
	 *
	 */
	public class PopupPanel {		
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) mapView.getParent();
			popup = getLayoutInflater().inflate(layout, parent, false);
		};

		public View getView() {
			return(popup);
		}

		/**
		 * hide() runs first because addView on a view that still has a parent throws.
		 */
		public void show(GeoPoint geo) {
			// currently out...hide
			hide();
			
			// MODE_MAP anchors the popup to geo. The -pin-height offset sets its bottom edge at
			// the top of the pin.
			MapView.LayoutParams mapParams = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, geo, 0, -storePin.getIntrinsicHeight(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			
			// position the popup relative to the map point
			mapParams.mode = MapView.LayoutParams.MODE_MAP;
			
			mapView.addView(popup, mapParams);
			mapController.animateTo(geo);
			isVisible = true;
		}

		public void hide() {
			if (isVisible) {				
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}		
		}
	}
}
