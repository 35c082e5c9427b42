/*
 * Binds each Product to a row showing its name, regular price, image and whether it can be bought
 * in a store. The row layout is the resource id given to the constructor; child views missing from
 * that layout are found as null and skipped. getView inflates a row once and caches its child
 * views in a ViewHolder stored as the row's tag, so a recycled row only has its contents
 * rewritten.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;

import java.text.NumberFormat;
import java.util.List;

public final class ProductAvailabilityListAdapter extends ArrayAdapter<Product> {

    private List<Product> items;
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();
    
    private LayoutInflater inflater;
    
    /**
     * Holds -1 only until the constructor replaces it with the row layout id.
     */
    private int viewToInflate = -1;

    public ProductAvailabilityListAdapter(Context context, int textViewResourceId, List<Product> items1) {
        super(context, textViewResourceId, items1);
        this.items = items1;
        viewToInflate = textViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder = null;

    	// if row is not re-usable inflate it.  Otherwise just update contents
    	if (convertView == null) {
    		// Inflated from the constructor's resource id, so that layout has to carry the ids
    		// looked up below for them to be filled.
    		convertView = inflater.inflate(viewToInflate, null);
    		holder = new ViewHolder();
    		holder.productName = (TextView) convertView.findViewById(R.id.product_name);
    		holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
    		holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
    		holder.instore_avail = (TextView) convertView.findViewById(R.id.product_avail);
    		convertView.setTag(holder);
    	} else {

    		// work some voodoo and get the viewholder object back from the tagged object
    		holder = (ViewHolder) convertView.getTag();
    	}

    	// gather data about the row
    	Product mobileProduct = items.get(position);		
		
    	// A null entry skips binding, leaving a recycled row with its previous content.
    	if (mobileProduct != null) {
			if (holder.productName != null) {
				holder.productName.setText(Html.fromHtml(mobileProduct.name));
			}
			
			if (holder.productPrice != null) {
				// Always the regular price; this adapter never shows the in-store price.
				holder.productPrice.setText(nf.format(mobileProduct.price));
			}
			
			setInstoreAvailability(holder, mobileProduct);
			if (holder.productImage != null) {
				holder.productImage.setURI(mobileProduct.imageURL);
				// Placeholder set before loading so a reused row does not briefly show an old
				// image.
				holder.productImage.setImageResource(R.drawable.img_loading);
				holder.productImage.loadImage();
			}
		}
		
		return convertView;
    }
    
    /**
     * Uses the colour constants from StoreListAdapter, so availability reads the same in both
     * lists.
     */
    private void setInstoreAvailability(ViewHolder holder, Product mobileProduct) {
        if (holder.instore_avail != null) {
	        if (mobileProduct.availableInStore) {
	            holder.instore_avail.setText("Available In-Store");
	            holder.instore_avail.setTextColor(StoreListAdapter.AVAILBLE_COLOR);
	        } else {
	            holder.instore_avail.setText("Not Available In-Store");
	            holder.instore_avail.setTextColor(StoreListAdapter.UNAVAILBLE_COLOR);
	        }
        }
    }
    
    public class ViewHolder {
		TextView productName;
		TextView productPrice;
		TextView instore_avail;
		RemoteImageView productImage;
	}
    
}
