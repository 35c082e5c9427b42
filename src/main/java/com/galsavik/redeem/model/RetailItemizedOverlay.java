/*
 * Holds map markers for retailers. Tapping a marker fills a shared popup panel with the marker's
 * title and snippet and shows it at the marker's point. Tapping the panel hides it and opens the
 * detail screen for the retailer at the marker's index, so retailers and markers must be kept in
 * the same order.
 */
package com.galsavik.redeem.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.model.Retailer;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.galsavik.redeem.R;
import com.galsavik.redeem.activity.RetailDetail;
import com.galsavik.redeem.activity.RetailMap;

import java.util.ArrayList;
import java.util.List;

public class RetailItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
	private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	/**
	 * Static, so one panel serves every instance; assign must run before any marker is tapped.
	 */
	private static RetailMap.PopupPanel panel;
	
	private List<Retailer> retailers;
	
	public RetailItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom places the marker so its bottom center sits on the point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}
	
	public static void assign(RetailMap.PopupPanel p) {
		panel = p;
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate makes the base overlay re-read size and createItem, so it follows every change
		// to the list.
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

	    // Indexed by marker, so addRetailList needs at least as many retailers as markers.
	    final Retailer reqdElem = retailers.get(index);	   
	    view.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	panel.hide();
	    		Intent open = new Intent(mContext, RetailDetail.class);
	    		open.setAction(RetailDetail.INTENT_VIEW_ACTION);
	    		open.putExtra(RetailDetail.INTENT_PARAM_RETAIL, reqdElem);
	    		mContext.startActivity(open);
	    	 
	        }
	      });
			    	    		    
	    panel.show(geo);
	    return true;
	}
	
}
