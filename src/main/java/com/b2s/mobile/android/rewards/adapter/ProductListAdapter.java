/*
 * Binds Products to product_row rows for browsing, cart and order-review screens. cartEditMode
 * swaps the tick and quantity label for an editable quantity field and a delete button.
 * displayInStorePrices chooses the in-store price and pickup wording, and displayReviewOrder
 * switches the availability line to pickup or shipping status. In cart edit mode, edits to the
 * quantity field are written straight into the row's Product by updateQuantity, which finds the
 * Product through the ViewHolder tagged on the row. Pressing Done also sends a message to the
 * Handler. The flags are only read inside getView, so set them before rows are drawn.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;

import java.text.NumberFormat;
import java.util.List;

public final class ProductListAdapter extends ArrayAdapter<Product> {

    private List<Product> items;
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();
    
    private LayoutInflater inflater;
    
    /**
     * Total rows the source can supply; while fewer are loaded the last row shows the loading
     * strip, and at 0 it never does.
     */
    private long numRowsAvailable = 0;
    
    /**
     * Read twice: when a row is inflated, to attach the quantity listeners, and on every bind, to
     * choose which views show.
     */
    private boolean cartEditMode = false;
    private boolean displayInStorePrices = false;
    private boolean displayReviewOrder = false;

    /**
     * Receives message 1 when the user presses Done in a quantity field; it is only set by the
     * two-argument setCartEdit.
     */
    private Handler updateScreen;
    
    private boolean flinging = false;

    public ProductListAdapter(Context context, int textViewResourceId, List<Product> items1) {
        super(context, textViewResourceId, items1);
        this.items = items1;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	ViewHolder holder = null;

    	// if row is not re-usable inflate it.  Otherwise just update contents
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.product_row, null);
    		holder = new ViewHolder();
    		holder.productName = (TextView) convertView.findViewById(R.id.product_name);
    		holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
    		holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
    		holder.productRating = (RatingBar) convertView.findViewById(R.id.product_ratingbar);
    		holder.tick = (ImageView) convertView.findViewById(R.id.row_tick);
    		holder.productRatingBackGround =  convertView.findViewById(R.id.product_ratingbar_background);
    		holder.productRatingText =  (TextView)convertView.findViewById(R.id.rating_text);
    		holder.progress = (LinearLayout) convertView.findViewById(R.id.itemLoading);    		
    		holder.quantity = (EditText) convertView.findViewById(R.id.product_quantity);
    		holder.quantity_view = (TextView) convertView.findViewById(R.id.product_quantity_view);
    		holder.delete = (Button) convertView.findViewById(R.id.product_delete_button);
    		holder.instore_shipping = (TextView) convertView.findViewById(R.id.product_store_shipping);
    		
    		// Listeners are attached only when a row is first inflated, so a row built while edit
    		// mode was off never gets them, even after the mode is switched on.
    		if (cartEditMode) {
    			holder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {    			    
					@Override
    			    public boolean onEditorAction(
    			            TextView v, int actionId, KeyEvent event) {
						boolean ret = false;
    			        // Only the Done action commits and is consumed; any other action returns
    			        // false so the editor handles it as usual.
    			        if (actionId == EditorInfo.IME_ACTION_DONE) {
    			            updateQuantity(v);
    			            //send an empty message to update the whole screen
    			            updateScreen.sendEmptyMessage(1);
    			            ret = true;
    			        }
    			        return ret;
    			    }
    			});
    			
    			holder.quantity.setOnKeyListener(new View.OnKeyListener() {
    				
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Stores the field's current text on every key event and returns false, so
						// the EditText still processes the key itself.
						updateQuantity((TextView)v);
						return false;
					}
				});
    		}
    		convertView.setTag(holder);
    	} else {

    		// work some voodoo and get the viewholder object back from the tagged object
    		holder = (ViewHolder) convertView.getTag();
    	}

    	// gather data about the row
    	Product mobileProduct = items.get(position);
    	holder.product = mobileProduct;		
		// Position stored with the holder, so it can be read back from the row's tag.
		holder.row = position;
		
    	if (mobileProduct != null) {
			if (holder.productName != null) {
				holder.productName.setText(Html.fromHtml(mobileProduct.name));
			}
			
			if (holder.productPrice != null) {
				if (displayInStorePrices) {
					holder.productPrice.setText(nf.format(mobileProduct.inStorePrice));
				} else {
					holder.productPrice.setText(nf.format(mobileProduct.price));
				}
			}
			
			setProductRating(holder, mobileProduct);
			
			// Each branch sets every view it toggles both ways, because a recycled row may come
			// from a row drawn in the other mode.
			if (cartEditMode) {
				setVisibility(holder.tick, View.GONE);
				setVisibility(holder.quantity_view, View.GONE);
				if (holder.quantity != null) {
					holder.quantity.setVisibility(View.VISIBLE);
					// Fills the field from the model on every bind, so the field shows what
					// updateQuantity last stored.
					holder.quantity.setText(nf.format(mobileProduct.quantity));	
				}
				setVisibility(holder.delete, View.VISIBLE);
				setVisibility(holder.instore_shipping, View.GONE);
			} else {
				setVisibility(holder.delete, View.GONE);
				setVisibility(holder.quantity, View.GONE);
				setVisibility(holder.tick, View.VISIBLE);
				setInstoreShipping(holder, mobileProduct);
				
				// A zero quantity hides the label.
				if (holder.quantity_view != null && mobileProduct.quantity != 0) {
					holder.quantity_view.setText("Qty: " + nf.format(mobileProduct.quantity));	
					holder.quantity_view.setVisibility(View.VISIBLE);
				} else {
					setVisibility(holder.quantity_view, View.GONE);
				}
			}
			
			if (holder.productImage != null) {
				holder.productImage.setURI(mobileProduct.imageURL);
				// Placeholder shown before the asynchronous load so a recycled row does not show
				// the previous product's image.
				holder.productImage.setImageResource(R.drawable.img_loading);
				holder.productImage.loadImage();
			}
			
			if (holder.progress != null) {
				// Example: 25 loaded of 100 available shows the strip only on position 24.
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
    
    private void setInstoreShipping(ViewHolder holder, Product mobileProduct) {
        if (holder.instore_shipping != null) {
        	// Outside order review, an in-store hint appears only for in-store items; other rows
        	// hide and clear it.
        	if (!displayReviewOrder) {
	            if (mobileProduct.availableInStore) {
	                holder.instore_shipping.setVisibility(View.VISIBLE);
	                holder.instore_shipping.setText("Availabe In-Store");
	            } else {
	                holder.instore_shipping.setVisibility(View.GONE);
	                holder.instore_shipping.setText("");
	            }
        	} else {
        		// In review the line is always shown, and its wording follows the delivery mode:
        		// pickup availability when in-store prices are shown, shipping availability
        		// otherwise.
        		holder.instore_shipping.setVisibility(View.VISIBLE);

        		if (displayInStorePrices) {
        			if (!mobileProduct.availableInStore) {
        				holder.instore_shipping.setText("Not availble for Pickup!");
        			} else {
        				holder.instore_shipping.setText("Available for Pickup");
        			}
	        	} else {
	        		if (!mobileProduct.availableToShip) {
	        			holder.instore_shipping.setText("Not availble to ship!");
	        		} else {
	        			holder.instore_shipping.setText("Availble to Ship.");
	        		}

	        	}
        	}
        }
    }
    
    private void setProductRating(ViewHolder holder, Product mobileProduct) {
    	// A rating of 0 uses INVISIBLE rather than GONE, so the bar keeps its space in the row,
    	// and the text switches to the no-rating string.
    	int visibility = (mobileProduct.rating == 0 ? View.INVISIBLE : View.VISIBLE);
		if (holder.productRating != null) {
			holder.productRating.setVisibility(visibility);
			holder.productRating.setRating(mobileProduct.rating);
		}
		setVisibility(holder.productRatingBackGround, visibility);
		if (holder.productRatingText != null && mobileProduct.rating == 0) {
			holder.productRatingText.setText(R.string.product_rating_none);
		} else if (holder.productRatingText != null) {
			holder.productRatingText.setText(R.string.product_rating);
		}
    }
    
    /**
     * Parses the field and writes the value into the row's Product. Example: "12" sets quantity
     * 12, while "" or "1a" throw NumberFormatException and leave the quantity as it was.
     */
    private void updateQuantity(TextView v) {
    	Integer newQuantity = null;
        try {
        	String qText = v.getText().toString();
        	newQuantity = Integer.valueOf(qText);
        } catch (NumberFormatException nfe) {
        	// not a number: keep the current quantity
        }

        if (newQuantity != null) {
        	// Assumes the quantity field sits exactly two levels below the row view that carries
        	// the ViewHolder tag; changing that nesting in product_row breaks this lookup.
        	ViewGroup view = (ViewGroup)v.getParent().getParent();
        	ViewHolder vh = (ViewHolder)view.getTag();
        	vh.product.quantity = newQuantity.intValue();
        }
    }
    
    public void setTotalRowsAvailable(long totalRows) {
        numRowsAvailable = totalRows;
    }

    /**
     * Sets the mode together with the Handler that quantity edits notify.
     */
    public void setCartEdit(boolean editMode, Handler h) {
    	this.cartEditMode = editMode;
    	this.updateScreen = h;
    }
    /**
     * Changes only the mode and leaves any Handler set earlier in place.
     */
    public void setCartEdit(boolean editMode) {
    	this.cartEditMode = editMode;
    }

	public boolean isDisplayInStorePrices() {
        return displayInStorePrices;
    }

    public void setDisplayInStorePrices(boolean displayInStorePrices) {
        this.displayInStorePrices = displayInStorePrices;
    }

    public boolean isDisplayReviewOrder() {
        return displayReviewOrder;
    }

    public void setDisplayReviewOrder(boolean displayReviewOrder) {
        this.displayReviewOrder = displayReviewOrder;
    }

    public boolean isFlinging()
    {
        return flinging;
    }

    public void setFlinging(boolean flinging)
    {
        this.flinging = flinging;
    }

    /**
     * Caches a row's child views; product and row are public so they can be read from the row's
     * tag outside the adapter.
     */
    public class ViewHolder {
        public Product product;
		TextView productName;
        TextView productPrice;
        RemoteImageView productImage;
        RatingBar  productRating;
        ImageView tick;
        EditText quantity;
        TextView quantity_view;
        Button delete;
        TextView instore_shipping;
        LinearLayout progress;
        public View productRatingBackGround;
        TextView productRatingText;
        public int row;
    }
    
}
