/*
 * Renders read-only rows for the products of an order, showing name, price, variation, quantity,
 * availability text and image. Rows are inflated once with their child views cached in a
 * ViewHolder tag, and no listeners are attached. The last row shows a loading indicator while
 * fewer items are loaded than setTotalRowsAvailable reported. displayInStorePrices chooses between
 * the two price fields and decides whether missing pickup takes priority in the availability text.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;

import java.text.NumberFormat;
import java.util.List;

/**
 * Product list adapter shows each product that is linked to a customer order.
 */
public final class OrderProductListAdapter extends ArrayAdapter<Product>
{
    /**
     * Zero until setTotalRowsAvailable is called, so the loading indicator stays hidden until
     * then.
     */
    private long numRowsAvailable = 0;

    private boolean displayInStorePrices = false;
    private List<Product> items;

    private LayoutInflater inflater;

    // formatter for short text values
    private static final NumberFormat nf = NumberFormat.getIntegerInstance();


    public OrderProductListAdapter(Context context, int textViewResourceId, List<Product> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.product_row_order, null);
            holder = new ViewHolder();
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
            holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
            holder.progress = (LinearLayout) convertView.findViewById(R.id.itemLoading);
            holder.quantity_view = (TextView) convertView.findViewById(R.id.product_quantity_view);
            holder.instore_shipping = (TextView) convertView.findViewById(R.id.product_store_shipping);
            holder.productVariations = (TextView) convertView.findViewById(R.id.product_variations);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

    	// A null entry skips all binding, so a recycled row keeps the content it showed before.
    	Product mobileProduct = items.get(position);

        holder.product = mobileProduct;

        if (mobileProduct != null) {
            if (holder.productName != null) {
                holder.productName.setText(Html.fromHtml(mobileProduct.name));
            }
            if (holder.productPrice != null) {
            	if(displayInStorePrices){
            		holder.productPrice.setText(nf.format(mobileProduct.inStorePrice));
            	} else{
            		holder.productPrice.setText(nf.format(mobileProduct.price));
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

            // A quantity of 0 clears the text instead of hiding the view; a quantity of 2 shows
            // "Qty: 2".
            if (holder.quantity_view != null && mobileProduct.quantity != 0) {
                holder.quantity_view.setText("Qty: " + nf.format(mobileProduct.quantity));
            } else if (holder.quantity_view != null) {
                holder.quantity_view.setText("");
            }
            
            setInstoreShipping(holder, mobileProduct);
                        
	        if (holder.productImage != null) {
	            holder.productImage.setURI(mobileProduct.imageURL);
	            holder.productImage.setImageResource(R.drawable.img_loading);
	            holder.productImage.loadImage();
	        }
	        	        
            // Only show loading message when items returned is less than total items available
            if (holder.progress != null) {
                // For example, with 10 items loaded and numRowsAvailable at 25, row 9 shows the
                // indicator.
                if ((position == items.size() - 1) && (items.size() < numRowsAvailable)) {
                    setVisibility(holder.progress, View.VISIBLE);
                } else {
                    setVisibility(holder.progress, View.GONE);
                }
            }
        }
        return convertView;
    }

    private void setVisibility(View view, int viewId) {
        if (view != null) {
            view.setVisibility(viewId);
        }
    }
    
    /**
     * Priority runs from no pickup (checked only with in-store prices), to not shippable, to the
     * product's own availability string in blue. For example, with in-store prices off, a product
     * that is not in store but shippable shows its availability text. The color is set in every
     * branch so a recycled row does not keep the red of its earlier error text.
     */
    private void setInstoreShipping(ViewHolder holder, Product mobileProduct){
    	if(holder.instore_shipping != null){
			if (displayInStorePrices && (mobileProduct.availableInStore == false)){
    			holder.instore_shipping.setText(R.string.no_pickup);
    			holder.instore_shipping.setTextColor(getContext().getResources().getColor(R.color.error_text));
    		} else if (mobileProduct.availableToShip == false){
    			holder.instore_shipping.setText(R.string.no_stock);
    			holder.instore_shipping.setTextColor(getContext().getResources().getColor(R.color.error_text));
    		} else{
    			holder.instore_shipping.setText(mobileProduct.availability);
    			holder.instore_shipping.setTextColor(getContext().getResources().getColor(R.color.blue_text));
    		}
    	}
    }

    public class ViewHolder	{
        Product	product;
        TextView	productName;
        TextView  productVariations;
        TextView productPrice;
        RemoteImageView productImage;
        LinearLayout progress;
        TextView quantity_view;
        TextView  instore_shipping;
    }

    @Override
    public int getCount() {
      // Reads the same list that was passed to ArrayAdapter.
      return items.size();
    }

    /**
     * Set the total number of rows available to be shown with product list
     * @param rows
     */
    public void setTotalRowsAvailable(long rows) {
        // A value above the loaded item count makes getView show the loading indicator on the last
        // row.
        numRowsAvailable = rows;
    }

	public void setDisplayInStorePrices(boolean displayInStorePrices) {
		this.displayInStorePrices = displayInStorePrices;
	}
}
