/*
 * Binds stores to list rows, reusing row views through a ViewHolder tag, and marks each store's
 * stock against either one product or a list of cart products. A product id set through
 * setProductAvailability selects product mode. With no id, getView checks the list from
 * setCartAvailability instead. setProductAvailabilityOrder decides whether product mode offers a
 * Select button, and setTotalRowsAvailable drives the load-more spinner on the last row.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Store;

import java.util.List;

public class StoreListAdapter extends ArrayAdapter<Store> {

	public static final int AVAILBLE_COLOR = Color.parseColor("#339900");
	public static final int UNAVAILBLE_COLOR = Color.parseColor("#CC0000");
	private List<Store> items;
	private String product_id;
	private List<String> products;
	private boolean productOrder = false;
	private long numRowsAvailable = 0;
	private int orientation;
	private LayoutInflater inflater;

	public StoreListAdapter(Context context, int textViewResourceId,
			List<Store> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		// Orientation is read once here, so an adapter kept across a rotation goes on using the
		// orientation it was created in.
		this.orientation = context.getResources().getConfiguration().orientation;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.store_row, null);
			holder = new ViewHolder();
			holder.storeName = (TextView) convertView
					.findViewById(R.id.store_name);
			holder.storeAddress = (TextView) convertView
					.findViewById(R.id.store_address);
			holder.storeAddressLineTwo = (TextView) convertView
					.findViewById(R.id.store_address_line_two);
			holder.storeDistance = (TextView) convertView
					.findViewById(R.id.store_distance);
			holder.progress = (LinearLayout) convertView
					.findViewById(R.id.itemLoading);

			holder.available = (TextView) convertView
					.findViewById(R.id.product_avail);
			holder.availableButton = (Button) convertView
					.findViewById(R.id.product_avail_button);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Store store = items.get(position);
		holder.thisStore = store;

		if (store != null) {

			if (holder.storeName != null) {
				holder.storeName.setText(store.getName());
			}
			if (holder.storeAddress != null) {
				holder.storeAddress.setText(store.getAddressStreet());
			}
			if (holder.storeAddressLineTwo != null) {
				holder.storeAddressLineTwo.setText(store.getAddressCityStateZip());
			}
			if (holder.storeDistance != null) {
				holder.storeDistance.setText(store.distanceMiles);
			}
			
			if (holder.available != null
					&& holder.availableButton != null) {

				// Both controls are hidden first because a recycled row keeps the visibility it
				// had for its previous store; a store without SKU data ends with neither shown.
				holder.availableButton.setVisibility(View.GONE);
				holder.available.setVisibility(View.GONE);

				if (store.availableSkus != null) {

					if (!(product_id != null ? store
							.isAvailable(product_id) : store.isAvailable(products)) ) 
					{
						// In cart mode with more than one product, a store for which
						// isNoProductAvailable is false gets an Availability button instead of a
						// label; a single product, or a store with nothing available, gets the red
						// Not Available label.
						if (product_id==null && products.size()>1 && !store.isNoProductAvailable())
						{
							holder.availableButton.setText("Availability");
							holder.availableButton.setVisibility(View.VISIBLE);	
						}
						else
						{
							holder.available.setText("Not Available");
							holder.available.setVisibility(View.VISIBLE);
							holder.available.setTextColor(UNAVAILBLE_COLOR);
						}
					} 
					else 
					{
						// In product mode, Select appears only when ordering was enabled through
						// setProductAvailabilityOrder; in cart mode, an available store always
						// offers Select.
						if (product_id != null)
						{
							if (productOrder)
							{
								holder.availableButton.setText("Select");
								holder.availableButton.setVisibility(View.VISIBLE);						
							}
						}
						else //WE AVAILABLE FOR GENERAL CART STUFF SET SELECT ANYWAY
						{
							holder.availableButton.setText("Select");
							holder.availableButton.setVisibility(View.VISIBLE);								
						}
						
						// The Available label is dropped only in cart mode in landscape, where the
						// Select button stands alone; product mode always shows it.
						if (orientation ==  Configuration.ORIENTATION_LANDSCAPE && product_id==null) // ONLY IN THE CART DO I EVER COLLAPSE THIS
						{
							holder.available.setVisibility(View.GONE);
						}
						else //ALWAYS SHOW ON PRODUCT PAGE
						{
							holder.available.setText("Available");
							holder.available.setVisibility(View.VISIBLE);
							holder.available.setTextColor(AVAILBLE_COLOR);
						}
					}
				}
			}
			if (holder.progress != null) {
				// Same load-more rule as the search list: with 20 stores held and 35 available,
				// only position 19 shows the spinner.
				if (position==items.size()-1 && items.size()<numRowsAvailable)
				{
					holder.progress.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.progress.setVisibility(View.GONE);
				}
			}


		}
		
		return convertView;
	}

	public void setTotalRowsAvailable(long numRowsAvailable)
	{
		this.numRowsAvailable = numRowsAvailable;
	}
	
	public void setProductAvailability(String product_id) {
		this.product_id = product_id;
	}

	public void setCartAvailability(List<String> cart_products) {
		this.products = cart_products;
	}

	public void setProductAvailabilityOrder(Boolean order) {
		this.productOrder = order;
	}
	public class ViewHolder {
		public Store thisStore;
		TextView storeName;
		TextView storeAddress;
		public TextView storeAddressLineTwo;
		TextView storeDistance;
		TextView available;
		Button availableButton;
		LinearLayout progress;
	}

}
