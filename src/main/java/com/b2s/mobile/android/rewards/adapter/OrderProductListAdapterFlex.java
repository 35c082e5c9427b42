/*
 * Binds each Product in an order to a row of the product_row_order_flex layout. Each row shows the
 * name, price, variation text, stock or pickup status, a delivery summary, the quantity, a
 * remotely loaded image and a delivery action button. getView inflates a row once and caches its
 * child views in a ViewHolder stored as the row's tag, so a recycled row skips the lookups and
 * only has its contents rewritten. The three set* helpers each handle one part of the row, and all
 * of them read the same Product delivery flags. setTotalRowsAvailable and setConfirmReadOnly only
 * take effect on rows whose getView runs after the call.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;

import java.text.NumberFormat;
import java.util.List;

public final class OrderProductListAdapterFlex extends ArrayAdapter<Product> {

    /**
     * Same list handed to ArrayAdapter; getView and getCount index it directly, so it must hold at
     * least as many entries as the positions the list asks for.
     */
    private List<Product> items;
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();
    
    private LayoutInflater inflater;
	private boolean readOnly = false;
    
    /**
     * Total rows the source can supply. While the list holds fewer, the last row shows the loading
     * strip; it stays 0 until set, so the strip is never shown by default.
     */
    private long numRowsAvailable = 0;
    
    public OrderProductListAdapterFlex(Context context, int textViewResourceId, List<Product> items1) {
        super(context, textViewResourceId, items1);
        this.items = items1;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder = null;

    	// if row is not re-usable inflate it.  Otherwise just update contents
    	if (convertView == null) {
    		// Inflated without a parent, so the row's own layout params are not applied from the
    		// list.
    		convertView = inflater.inflate(R.layout.product_row_order_flex, null);
    		holder = new ViewHolder();
    		holder.productName = (TextView) convertView.findViewById(R.id.product_name);
    		holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
    		holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
    		holder.progress = (LinearLayout) convertView.findViewById(R.id.itemLoading);
    		holder.quantityView = (TextView) convertView.findViewById(R.id.product_quantity_view);
    		holder.instoreShipping = (TextView) convertView.findViewById(R.id.product_store_shipping);
    		holder.shippingInfo = (TextView)convertView.findViewById(R.id.shipping_info_body);
    		holder.shippingButton = (Button)convertView.findViewById(R.id.address_button_change);
    		holder.productVariations = (TextView)convertView.findViewById(R.id.product_variations);
    		convertView.setTag(holder);
    	} else {
    		// work some voodoo and get the viewholder object back from the tagged object
    		holder = (ViewHolder) convertView.getTag();
    	}

    	// gather data about the row
    	Product mobileProduct = items.get(position);
    	// Kept on the holder so anything holding the row view can reach its Product through the
    	// tag.
    	holder.product = mobileProduct;		
		
    	// A null entry skips all binding, so a recycled row keeps the previous product's content.
    	if (mobileProduct != null) {
			if (holder.productName != null) {
				holder.productName.setText(Html.fromHtml(mobileProduct.name));
			}
			if (holder.productPrice != null) {
				// A product chosen for store pickup is priced at its in-store price, otherwise at
				// its regular price.
				if (mobileProduct.willbePickedUpInStore) {
					holder.productPrice.setText(nf.format(mobileProduct.inStorePrice));
				} else {
					holder.productPrice.setText(nf.format(mobileProduct.price));
				}
			}
			if (holder.productVariations != null) {
				if (mobileProduct.isVariation()) {
					holder.productVariations.setText(mobileProduct.variationDisplay());
					holder.productVariations.setVisibility(View.VISIBLE);
				} else {
					// Hidden explicitly because a recycled row may still show another product's
					// variation.
					holder.productVariations.setVisibility(View.GONE);
				}
			}
			setInstoreShipping(holder, mobileProduct);
			setShippingInfo(holder, mobileProduct);
			setShippingButton(holder, mobileProduct);
			
			// Example: quantity 3 gives "Qty: 3"; quantity 0 clears the text so a recycled row
			// does not keep an old count.
			if (holder.quantityView != null && mobileProduct.quantity != 0) {
				holder.quantityView.setText("Qty: " + nf.format(mobileProduct.quantity));	
			} else if (holder.quantityView != null) {
				holder.quantityView.setText("");
			}
			if (holder.productImage != null) {
				holder.productImage.setURI(mobileProduct.imageURL);
				// The loading placeholder is set before loadImage so a recycled row does not show
				// the previous product's picture while the new one loads.
				holder.productImage.setImageResource(R.drawable.img_loading);
				holder.productImage.loadImage();
			}
			
			if (holder.progress != null) {
				// Example: 20 items loaded of 50 available shows the strip on position 19 only;
				// once all 50 are loaded it is hidden on every row.
				if (position == items.size()-1 && (items.size() < numRowsAvailable)) {
					setVisibility(holder.progress, View.VISIBLE);
				} else {
					setVisibility(holder.progress, View.GONE);
				}
			}
		}
		
		return convertView;
    }
    
    private void setVisibility(View v, int visible) {
		if (v != null) {
			v.setVisibility(visible);
		}
	}
        
    /**
     * Checks run in priority order: pickup chosen but not stocked in store gives no_pickup;
     * delivery set for shipping but neither shippable nor electronic gives no_stock; anything else
     * shows the product's availability text. Every branch sets the colour, since a recycled row
     * may still carry the error colour.
     */
    private void setInstoreShipping(ViewHolder holder, Product mobileProduct) {
    	
    	if (holder.instoreShipping != null) {
    		if (mobileProduct.willbePickedUpInStore && !mobileProduct.availableInStore) {
    			holder.instoreShipping.setText(R.string.no_pickup);
    			holder.instoreShipping.setTextColor(getContext().getResources().getColor(R.color.error_text));
    		} else if (mobileProduct.deliverySet && !mobileProduct.willbePickedUpInStore && !mobileProduct.availableToShip && !mobileProduct.availableElectronic) {
    			holder.instoreShipping.setText(R.string.no_stock);
    			holder.instoreShipping.setTextColor(getContext().getResources().getColor(R.color.error_text));
    		} else {
    			holder.instoreShipping.setText(mobileProduct.availability);
    			holder.instoreShipping.setTextColor(getContext().getResources().getColor(R.color.blue_text));
    		}
    	}
    }
    
    private void setShippingInfo(ViewHolder holder, Product mobileProduct) {
    	if (holder.shippingInfo != null) {
    		// Electronic items need no delivery choice, so the summary is left empty.
    		if(mobileProduct.availableElectronic) {
				holder.shippingInfo.setText("");
			} else if (!mobileProduct.deliverySet) {
    			String pickupLocation = "No delivery option has been chosen for this item.";
    			holder.shippingInfo.setText(pickupLocation);
    		} else if (mobileProduct.willbePickedUpInStore) {
    			String pickupLocation = "Picking up in store:";
    			if(mobileProduct.willbePickedUpAtStore != null){
    				// Puts the store's short display on a second line under the heading; with no
    				// store attached only the heading shows.
    				pickupLocation += "\r\n" + mobileProduct.willbePickedUpAtStore.getStoreShortDisplay();
    			}
    			holder.shippingInfo.setText(pickupLocation);
    		} else {
    			String pickupLocation = "Delivering to Shipping Address";
    			holder.shippingInfo.setText(pickupLocation);
    		}
    	}
    }
    /**
     * The tag records which chooser the button leads to (STORE, SHIP or CHOOSE) and the label
     * matches it. In read-only mode the button is hidden first, and no later branch sets it
     * visible again, so it stays hidden.
     */
    private void setShippingButton(ViewHolder holder, Product mobileProduct) {
    	holder.shippingButton.setVisibility(View.VISIBLE);
    	if (holder.shippingButton != null) {
    		if(readOnly == true){
    			holder.shippingButton.setVisibility(View.GONE);
    		}
    		if(mobileProduct.availableElectronic) {
				holder.shippingButton.setVisibility(View.GONE);
			} else if (!mobileProduct.deliverySet) {
				// With no delivery chosen: in-store only asks for a store, ship only asks for an
				// address, and both or neither offer the general choice.
				if(mobileProduct.availableInStore && !mobileProduct.availableToShip){
					holder.shippingButton.setText("Choose Store");
					holder.shippingButton.setTag("STORE");
				} else if(mobileProduct.availableToShip && !mobileProduct.availableInStore){
					holder.shippingButton.setText("Set Address");
					holder.shippingButton.setTag("SHIP");
				} else {
					holder.shippingButton.setText("Set Delivery");
					holder.shippingButton.setTag("CHOOSE");
				}
			} else if (mobileProduct.willbePickedUpInStore && !mobileProduct.availableToShip) {
    			holder.shippingButton.setText("Change Store");
    			holder.shippingButton.setTag("STORE");
    		} else if (mobileProduct.willbePickedUpInStore || mobileProduct.availableInStore) {
    			holder.shippingButton.setText("Change");
    			holder.shippingButton.setTag("CHOOSE");
    		} else if(!mobileProduct.willbePickedUpInStore && !mobileProduct.availableInStore){
    			holder.shippingButton.setVisibility(View.GONE);
    			holder.shippingButton.setTag("SHIP");
    		} 
    	}
    }
    
    @Override
    public int getCount() {
    	return items.size();
    }
    
    public void setTotalRowsAvailable(long totalRows) {
        numRowsAvailable = totalRows;
    }  
    
    /**
     * Permanent for this adapter; there is no call that turns read-only mode off.
     */
    public void setConfirmReadOnly() {
		this.readOnly = true;
	}
    
    /**
     * Holds each row's child views, plus the Product bound to the row, so they are looked up only
     * once per inflated row.
     */
    public class ViewHolder {
    	public Product product;
		TextView productName;
		TextView productPrice;
		RemoteImageView productImage;
		LinearLayout progress;  
		TextView quantityView;
		TextView instoreShipping;
		TextView shippingInfo;
		Button shippingButton;
		TextView productVariations;
	}
    
}
