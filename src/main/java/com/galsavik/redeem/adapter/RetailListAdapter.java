/*
 * Binds each Retailer to an inflated retail_row view and caches the row's child views in a
 * ViewHolder stored as the view's tag, so recycled rows skip repeated lookups. A loading bar shows
 * on the last row while fewer retailers are loaded than the total set through
 * setTotalRowsAvailable.
 */
package com.galsavik.redeem.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.model.Retailer;
import com.galsavik.redeem.R;

import java.util.List;

public class RetailListAdapter extends ArrayAdapter<Retailer> {

	private String product_id;
	private List<Retailer> items;
	private List<String> products;
	private int orientation;
	private LayoutInflater inflater;
	/**
	 * Stays 0 until setTotalRowsAvailable is called, and while it is 0 the loading bar is never
	 * shown.
	 */
	private long numRowsAvailable = 0;
		
	public static final int AVAILBLE_COLOR = Color.parseColor("#339900");
	public static final int UNAVAILBLE_COLOR = Color.parseColor("#CC0000");
	
	public RetailListAdapter(Context context, int textViewResourceId, List<Retailer> items) {
		super(context, textViewResourceId, items);
		
		this.items = items;
		
		Configuration config = context.getResources().getConfiguration();
		this.orientation = config.orientation;

		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		
		ViewHolder holder;
		
		// Reuse the convertView (view) if there is one to reuse
		if (view == null) {
			view = inflater.inflate(R.layout.retail_row, null);
			
			holder = new ViewHolder();
			
			holder.name = (TextView) view.findViewById(R.id.retailer_name);
			holder.discount = (TextView) view.findViewById(R.id.retailer_discount);
			holder.address = (TextView) view.findViewById(R.id.retailer_address);
			holder.distance = (TextView) view.findViewById(R.id.retailer_distance);
			holder.progress = (LinearLayout) view.findViewById(R.id.itemLoading);
			
			view.setTag(holder);
		
		} else {
			// Any recycled view was inflated above, so its tag holds a ViewHolder.
			holder = (ViewHolder) view.getTag();
		}

		Retailer retailer = items.get(position);
		if (retailer != null) {

			// Each view is null-checked because findViewById returns null when the row layout
			// lacks that id.
			if (holder.name != null) {
				holder.name.setText(retailer.getName());
			}
			
			if (holder.discount != null) {
				holder.discount.setText(retailer.getOffer());
			}
			
			if (holder.address != null) {
				holder.address.setText(retailer.getAddressDisplay());
			}
			
			if (holder.distance != null) {
				holder.distance.setText(retailer.getDistance());
			}

			if (holder.progress != null) {
				// Example: with 20 items loaded and 45 available, position 19 shows the bar; once
				// all 45 are loaded, it is hidden.
				if(position == items.size()-1 && items.size() < this.numRowsAvailable){
					//show progress bar
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					// Hiding explicitly matters because a recycled row may still show the bar from
					// its earlier position.
					holder.progress.setVisibility(View.GONE);
				}
			}
		}
		
		return view;
	}
	
	public void setTotalRowsAvailable(long rows) {
		this.numRowsAvailable = rows;
	}
	
	public class ViewHolder {
		TextView name;
		TextView address;
		TextView distance;
		TextView discount;
		LinearLayout progress;
	}
}
