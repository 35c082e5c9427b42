/*
 * Holds map markers. Tapping one fills a shared popup panel with the marker's title and snippet
 * and shows it at the marker's point. Tapping the panel hides it and finishes the activity that
 * was given as the context.
 */
package com.galsavik.redeem.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.model.Retailer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.galsavik.redeem.R;
import com.galsavik.redeem.activity.RetailMapSinglePin;

import java.util.ArrayList;
import java.util.List;

public class RetailItemizedOverlaySinglePin extends ItemizedOverlay<OverlayItem> {
	
	private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	/**
	 * Static and shared by every instance; assign must be called before the first tap.
	 */
	private static RetailMapSinglePin.PopupPanel panel;
	
	private List<Retailer> retailers;
	
	public RetailItemizedOverlaySinglePin(Drawable defaultMarker, Context context) {
		// boundCenterBottom places the marker so its bottom center sits on the point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}
	
	public static void assign(RetailMapSinglePin.PopupPanel p) {
		panel = p;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate rebuilds the base overlay's items from size and createItem, so it follows every
		// change to the list.
		populate();
	}

	public void clearOverlayes() {
		mOverlays.clear();
		populate();
	}

	public void addRetailList(List<Retailer> theRetailer) {
		this.retailers = theRetailer;
	}

	/**
	 * Method override for creating the overlay of the POI 
	 */
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	/**
	 * Method handles a POI selection and sets the view to display the overlay
	 */
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
	    GeoPoint geo = item.getPoint();
	    
	    // The panel returns its view on each tap, so the click listener set below replaces the
	    // earlier one.
	    View view = panel.getView();

	    TextView name = (TextView) view.findViewById(R.id.retail_name);
	    name.setText(item.getTitle());
	    
	    TextView address = (TextView) view.findViewById(R.id.retail_address);
	    address.setText(item.getSnippet());	    

	    final Retailer reqdElem = retailers.get(index);
	    view.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	panel.hide();
	        	// This cast requires the constructor's context to be an Activity; any other
	        	// context makes the click throw ClassCastException.
	        	Activity callingActivity = (Activity) mContext;
	            callingActivity.finish();
	    	 
	        }
	      });
			    	    		    
	    panel.show(geo);
	    return true;
	}
	
}
