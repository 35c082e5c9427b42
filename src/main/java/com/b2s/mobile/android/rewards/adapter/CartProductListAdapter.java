/*
 * Renders each product in the shopping cart into a reusable row and turns taps on that row into
 * cart changes. getView inflates a row once, caches its child views in a ViewHolder stored as the
 * view's tag, and attaches click listeners to that holder. On every call it then refills the row
 * from the product at the given position, rewriting the holder's product and row fields so the
 * listeners act on whatever product the recycled row currently shows. Flags set through the
 * setters (edit mode, in-store prices, review order, tick) choose which widgets appear, and they
 * take effect on the next getView pass. Quantity changes and deletions update the backing list and
 * MobileRewards.currentCart together, then post UPDATE_FOOTER to updateScreen.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.activity.Cart;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;
import com.belvelio.android.picker.NumberPickerDialog;

import java.text.NumberFormat;
import java.util.List;

/**
 * Product list adapter shows each product that is in customer's shopping cart.
 */
public final class CartProductListAdapter extends ArrayAdapter<Product>
{

    /**
     * Total rows the source reports as available; getView compares it with items.size() to decide
     * whether the last row shows the loading indicator. While it stays at zero, that indicator is
     * hidden.
     */
    private long numRowsAvailable = 0;

    /**
     * When true, rows show the quantity picker and delete button in place of the tick, the
     * read-only quantity and the availability text.
     */
    private boolean cartEditMode = false;
    /**
     * Makes rows show inStorePrice instead of price; in review-order mode it also switches the
     * availability text to pickup wording.
     */
    private boolean displayInStorePrices = false;
    /**
     * When true, setInstoreShipping always shows its text and reports pickup or shipping
     * availability instead of the in-store and electronic messages.
     */
    private boolean displayReviewOrder = false;

    // is the user flinging through the list?
    private boolean flinging = false;

    /**
     * Applies only outside edit mode; in edit mode the tick is always hidden.
     */
    private boolean showTick = true;

    /**
     * The same list handed to ArrayAdapter; the picker listener indexes into it by row and writes
     * quantity to it directly.
     */
    private List<Product> items;

    private LayoutInflater inflater;

    /**
     * Receives UPDATE_FOOTER after each quantity change or deletion; setCartEdit(boolean, Handler)
     * can replace it.
     */
    private Handler updateScreen;

    /**
     * Static and reassigned by every constructor call, so all instances share the text from the
     * most recent context.
     */
    private static String qtyText;

    // formatter for short text values
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();
 
    private static final String SPACE = " "; 
    // quantity picker dialog
    private NumberPickerDialog numberPickerDialog;
    
    /**
     * Built once in the constructor by joining two resource strings with a newline, and shown when
     * a product is both electronic and shippable.
     */
    private String electronicAndShippingAvailableMessage;
    
    /**
     * refreshHandler must not be null before any quantity change or delete, because both call
     * sendEmptyMessage on it.
     */
    public CartProductListAdapter(Context context, int textViewResourceId, List<Product> items, Handler refreshHandler) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);

        this.updateScreen = refreshHandler;

        // static strings
        qtyText = context.getText(R.string.qty) + SPACE;
        
        electronicAndShippingAvailableMessage = getContext().getResources().getString(R.string.available_electronic) +
        	"\n" + getContext().getResources().getString(R.string.standard_shipping_available);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.product_row_cart, null);
            holder = new ViewHolder();
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
            holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
            holder.tick = (ImageView) convertView.findViewById(R.id.row_tick);
            holder.progress = (LinearLayout) convertView.findViewById(R.id.itemLoading);
            holder.quantity = (TextView) convertView.findViewById(R.id.product_quantity);
            holder.quantity_view = (TextView) convertView.findViewById(R.id.product_quantity_view);
            holder.quantityContainer = convertView.findViewById(R.id.quantity_container);
            holder.delete = (Button) convertView.findViewById(R.id.product_delete_button);
            holder.instore_shipping = (TextView) convertView.findViewById(R.id.product_store_shipping);
            holder.productVariations = (TextView) convertView.findViewById(R.id.product_variations);
            // Attach listeners to the GUI controls defined in holder container
            setListeners(holder);
            // The tag lets a recycled view skip the findViewById calls and keep the listeners that
            // setListeners attached.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product mobileProduct = items.get(position);
        // Reassigned on every bind because a recycled row may have shown another product; the
        // listeners read product and row only at click time.
        holder.product = mobileProduct;
    	// flag for listener to know its position
        holder.row = position;

        // A null entry skips all binding, so a recycled row keeps the content it showed before.
        if (mobileProduct != null) {
            if (holder.productName != null) {
                holder.productName.setText(Html.fromHtml(mobileProduct.name));
            }
            if (holder.productPrice != null) {
            	if(displayInStorePrices){
            		// For example, an inStorePrice of 1500 is formatted by the integer formatter
            		// with locale grouping, such as "1,500", followed by a space and the program's
            		// points name.
            		holder.productPrice.setText(nf.format(mobileProduct.inStorePrice) + SPACE + MobileRewards.getAppSettings().getProgramPointsName());
            	} else{
            		holder.productPrice.setText(nf.format(mobileProduct.price) + SPACE + MobileRewards.getAppSettings().getProgramPointsName());
            	}
            }
            if(holder.productVariations != null){
            	if(mobileProduct.isVariation()){
            		holder.productVariations.setText(mobileProduct.variationDisplay());
            		holder.productVariations.setVisibility(View.VISIBLE);
            	}else{
            		holder.productVariations.setVisibility(View.GONE);
            	}
            }
            setProductRating(holder, mobileProduct);

            if (cartEditMode) {

                setVisibility(holder.tick, View.GONE);

                // hide the quantity view in favour of the quantity picker
                setVisibility(holder.quantity_view, View.GONE);

                if (holder.quantity != null) {
                	holder.quantity.setVisibility(View.VISIBLE);
                    holder.quantity.setText(nf.format(mobileProduct.quantity));
                }

                setVisibility(holder.quantityContainer, View.VISIBLE);
                setVisibility(holder.delete, View.VISIBLE);
                // availability is hidden in cart edit mode
                setVisibility(holder.instore_shipping, View.GONE);
            } else {
            	
            	if (showTick) {
                    setVisibility(holder.tick, View.VISIBLE);
            	} else {
                    setVisibility(holder.tick, View.GONE);
            	}
            	
                setVisibility(holder.quantityContainer, View.GONE);
                setVisibility(holder.quantity, View.GONE);
                setInstoreShipping(holder, mobileProduct);

                // A quantity of 0 hides the read-only quantity; a quantity of 3 shows qtyText
                // followed by "3".
                if (holder.quantity_view != null && mobileProduct.quantity != 0) {
                    holder.quantity_view.setText(qtyText + nf.format(mobileProduct.quantity));
                    holder.quantity_view.setVisibility(View.VISIBLE);
                } else {
                    setVisibility(holder.quantity_view, View.GONE);
                }
            }
            if (holder.productImage != null) {
                holder.productImage.setURI(mobileProduct.imageURL);
                // Setting the loading drawable before loadImage keeps a recycled row from showing
                // the image of the product it showed before.
                holder.productImage.setImageResource(R.drawable.img_loading);
                holder.productImage.loadImage();
            }

            // Only show loading message when items returned is less than total items available
            if (holder.progress != null) {
                // For example, with 20 items loaded and numRowsAvailable at 50, row 19 shows the
                // indicator; once the list holds 50 items it stays hidden.
                if ((position == items.size() - 1) && (items.size() < numRowsAvailable)) {
                    setVisibility(holder.progress, View.VISIBLE);
                } else {
                    setVisibility(holder.progress, View.GONE);
                }
            }
        }
        return convertView;
    }

    /**
     * Records the removal for analytics with "cart" as its source, then hands off to the private
     * overload, which updates the list, the cart and the footer.
     */
    public void deleteItem(int position){
    	Product p = getItem(position);
    	Analytics.trackProductRemoveFromCart(p, "cart").run();
    	deleteItem(p);
    }
    
    /**
     * Null-tolerant helper; the int argument is a View visibility constant.
     */
    private void setVisibility(View view, int viewId) {
        if (view != null) {
            view.setVisibility(viewId);
        }
    }
    
    /**
     * Outside review order, the in-store check runs first and the electronic check can then
     * overwrite it. For example, a product that is in store, electronic and shippable ends up
     * showing the combined electronic-and-shipping message. A product that is neither in store nor
     * electronic gets empty text and is hidden.
     */
    private void setInstoreShipping(ViewHolder holder, Product mobileProduct) {
        if (holder.instore_shipping != null) {
        	if(!displayReviewOrder){
        		if(mobileProduct.availableInStore) {
        			if(mobileProduct.availableToShip){
        				holder.instore_shipping.setVisibility(View.VISIBLE);
        				holder.instore_shipping.setText(R.string.available_in_store);
        			}
        			else{
        				holder.instore_shipping.setVisibility(View.VISIBLE);
        				holder.instore_shipping.setText(R.string.only_available_in_store);
        			}
        		} else {
        			holder.instore_shipping.setVisibility(View.GONE);
        			holder.instore_shipping.setText("");
        		}

        		if(mobileProduct.availableElectronic){
        			if(mobileProduct.availableToShip){
        				holder.instore_shipping.setVisibility(View.VISIBLE);
        				holder.instore_shipping.setText(electronicAndShippingAvailableMessage);
        			}
        			else{
        				holder.instore_shipping.setVisibility(View.VISIBLE);
        				holder.instore_shipping.setText(R.string.available_electronic);
        			}
        		}
        	} else{
        		// In review order the text is always visible; with in-store prices it reports
        		// pickup availability, and without them it reports shipping.
        		holder.instore_shipping.setVisibility(View.VISIBLE);
        		if(displayInStorePrices){
        			if (mobileProduct.availableInStore == false){
        				holder.instore_shipping.setText(R.string.not_availble_for_pickup_);
        			} else{
        				holder.instore_shipping.setText(R.string.available_for_pickup);
        			}
        		} else{
        			if (mobileProduct.availableToShip == false){
        				holder.instore_shipping.setText("Not availble to ship!");
        			} else{
        				holder.instore_shipping.setText("Availble to Ship.");
        			}
        		}
        	}
        }
    }

    /**
     * A rating of 0 makes the rating views INVISIBLE, so they keep their layout space, and selects
     * the "none" text; any other rating shows them. Each view is touched only when the holder has
     * it.
     */
    private void setProductRating(ViewHolder holder, Product mobileProduct) {
        int ratingVisibility;

        if (mobileProduct.rating == 0) {
            ratingVisibility = View.INVISIBLE;
        } else {
            ratingVisibility = View.VISIBLE;
        }

        if (holder.productRating != null) {
            holder.productRating.setVisibility(ratingVisibility);
            holder.productRating.setRating(mobileProduct.rating);
        }

        setVisibility(holder.productRatingBackGround, ratingVisibility);

        if (holder.productRatingText != null && mobileProduct.rating == 0) {
            holder.productRatingText.setText(R.string.product_rating_none);
        } else if (holder.productRatingText != null) {
            holder.productRatingText.setText(R.string.product_rating);
        }
    }

    /**
     * Caches a row's child views, plus the product and position currently bound to it for the
     * listeners. A view field stays null when the layout lacks that id.
     */
    public class ViewHolder {

        Product product;

        TextView productName;

        TextView productPrice;

        TextView  productVariations;
        TextView productRatingText;

        public View productRatingBackGround;

        RatingBar productRating;

        RemoteImageView productImage;

        ImageView tick;

        LinearLayout progress;

        TextView quantity;

        TextView quantity_view;

        Button delete;

        View quantityContainer;

        TextView  instore_shipping;

        // which row in the list is this?
        public int row;
    }

    /**
     * Runs once for each inflated row. The listeners capture the holder rather than a product, so
     * every click reads the current binding. The layout must contain both the quantity view and
     * the delete button, because their listeners are set without a null check.
     */
    private void setListeners(final ViewHolder rowHolder) {

        // listener for quantity picker
        rowHolder.quantity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

              Context c = getContext();

              // The dialog is seeded with the current quantity and the row index, and it passes
              // that row back to onNumberSet.
              numberPickerDialog = new NumberPickerDialog(c, android.R.style.Theme_Translucent_NoTitleBar,
                              rowHolder.product.quantity, rowHolder.row);

              numberPickerDialog.setTitle(R.string.dialog_picker_title);

              numberPickerDialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {

                  @Override
                  public void onNumberSet(int selectedNumber, int row) {
                      // Zero removes the product from the cart. Any other value writes the new
                      // quantity, then notifyDataSetChanged rebinds the rows, the footer is
                      // refreshed and the cart view is logged.
                      if (selectedNumber == 0) {
                          // a quantity of zero removes the product from the cart
                    	  deleteItem(items.get(row));

                      } else {
                          items.get(row).quantity = selectedNumber;

                          notifyDataSetChanged();

                          updateScreen.sendEmptyMessage(Cart.UPDATE_FOOTER);

                          Analytics.cartPageView(MobileRewards.currentCart, true, false, false).run();
                      }
                  }

              });

              numberPickerDialog.show();

            }


        });

        // listener for delete button
        rowHolder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	deleteItem(rowHolder.product);
            }
        });

    }

    /**
     * Removes the product from the adapter first, then from currentCart by productId, logs the
     * cart view and refreshes the footer.
     */
    private void deleteItem(Product p){
    	remove(p);
        // keep the current cart in step with the list
        MobileRewards.currentCart.remove(p.productId);
        
        // Track removing product from cart
        Analytics.cartPageView(MobileRewards.currentCart, false, false, true).run();

        updateScreen.sendEmptyMessage(Cart.UPDATE_FOOTER);
    }
    
    /**
     * Only the most recently created picker is held, so only that one is cancelled.
     */
    public void closeNumberPickerDialog() {
        if (numberPickerDialog != null) {
        	numberPickerDialog.cancel();
        }
    }

    /**
     * Set the total number of rows available to be shown with product list
     * @param rows
     */
    public void setTotalRowsAvailable(long rows) {

        numRowsAvailable = rows;
    }

    /**
     * Nothing here refreshes the rows, so the new mode appears only on the next getView pass.
     */
    public void setCartEdit(boolean mode, Handler update) {
        cartEditMode = mode;
        updateScreen = update;
    }
    public void setCartEdit(boolean mode) {
        cartEditMode = mode;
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

    /**
     * Only stored and returned here; getView does not read it.
     */
    public boolean isFlinging() {
        return flinging;
    }

    public void setFlinging(boolean flinging) {
        this.flinging = flinging;
    }

    public boolean isShowTick() {
        return showTick;
    }

    public void setShowTick(boolean showTick) {
        this.showTick = showTick;
    }

	/**
	 * Exposes the shared static formatter; NumberFormat instances are not synchronized, so share
	 * it only across a single thread.
	 */
	public static NumberFormat getNf() {
		return nf;
	}

}
