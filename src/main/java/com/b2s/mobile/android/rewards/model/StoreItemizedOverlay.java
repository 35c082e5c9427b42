/*
 * Draws store markers on a map and shows a shared popup panel when one is tapped; clicking the
 * panel opens the detail screen for that store. Items are added one at a time through addOverlay,
 * and the Store list passed to addStoreList must line up with them by index. assign must set the
 * panel before any tap.
 */
package com.b2s.mobile.android.rewards.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.activity.StoreDetail;
import com.b2s.mobile.android.rewards.activity.StoreMap;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class StoreItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private List<Store> stores;
	private List<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	/**
	 * Static, so every overlay instance shows the same panel.
	 */
	private static StoreMap.PopupPanel panel;
	
	public StoreItemizedOverlay(Drawable aMarker, Context theContext) {
		
		// Anchors the marker image at its bottom centre on the map point.
		super(boundCenterBottom(aMarker));
		mContext = theContext;
	}
	
	public static void assign(StoreMap.PopupPanel p){
		panel = p;
	}
	
	public int size(){
		return mOverlays.size();
	}

	public void addOverlay(OverlayItem anOverlayItem){
        mOverlays.add(anOverlayItem);
        // populate makes the base class re-read its items through size and createItem, so it must
        // follow each change to mOverlays.
        populate();
	}
	
	public void clearOverlayes(){
		 mOverlays.clear();
		 populate();
	}
	
	public void addStoreList(ArrayList<Store> theStore){
		stores = theStore;
	}

	@Override
	protected OverlayItem createItem(int i) {
		
		return mOverlays.get(i);
	}
	
	@Override
	protected boolean onTap(int i) {
		  OverlayItem item = getItem(i);
		  GeoPoint geo = item.getPoint();
		  
		  View view = panel.getView();

		  TextView storeName = (TextView) view.findViewById(R.id.store_name);
		  TextView storeAddress = (TextView) view.findViewById(R.id.store_address);
		 
		  storeName.setText(item.getTitle());
		  storeAddress.setText(item.getSnippet());
		  
		  // Indexes stores with the tap index, which relies on stores being in the same order as
		  // the overlay items.
		  final Store reqdElem = stores.get(i);

	      // The listener is replaced on each tap, so a click opens the store tapped most recently.
	      view.setOnClickListener(new View.OnClickListener(){

	    	  @Override
	         public void onClick(View v) {
	    		   //create explicit intent
	    		  panel.hide();
	        	  Intent open = new Intent(mContext, com.b2s.mobile.android.rewards.activity.StoreDetail.class);
	        	  open.setAction( StoreDetail.INTENT_VIEW_ACTION);  
	        	  //get store information from store list 
	        	  
	        	  open.putExtra(com.b2s.mobile.android.rewards.activity.StoreDetail.INTENT_STORE_RECORD, reqdElem);
	        	  //launch store detail page
	        	  mContext.startActivity(open);
	         }
	        });
		  panel.show(geo);
		  return true; //you need to return true from this function to receive onTaps.
		 }
	
	}
