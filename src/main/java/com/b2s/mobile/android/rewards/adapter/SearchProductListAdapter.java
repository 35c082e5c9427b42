/*
 * Binds search-result products to list rows and reuses row views through a ViewHolder stored as
 * each view's tag, so the child lookups run only when a row is first inflated. getView fills in
 * the name, price, image and spinner for the product at a position, and passes rating and delivery
 * text to private helpers. The caller reports the server-side result count through
 * setTotalRowsAvailable. The last row then shows a loading spinner while fewer items are held than
 * exist, unless setOverrideSpinnerDisplayAndHide suppresses it.
 */
package com.b2s.mobile.android.rewards.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;

import java.text.NumberFormat;
import java.util.List;

public final class SearchProductListAdapter extends ArrayAdapter<Product> {

	// Define number formatter for the prices returned
	private static final NumberFormat nf = NumberFormat.getIntegerInstance();
	/**
	 * Both colours are parsed once, when the class is initialised, so the global application
	 * config must already hold valid colour strings before the adapter is first used; otherwise
	 * Color.parseColor throws IllegalArgumentException.
	 */
	private static final int AVAILBLE = Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorAvailable());
	private static final int NOT_UNAVAILBLE = Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorUnavailable());	
	private List<Product> items;
	private LayoutInflater inflater;	
	private boolean hideSpinner = false;
	/**
	 * Total number of results on the server side, compared with items.size() to decide whether the
	 * last row shows the spinner.
	 */
	private long numRowsAvailable=0;
	private boolean flinging=false;
	private String electronicAndShippingAvailableMessage;

	public SearchProductListAdapter(Context context, int textViewResourceId,
			List<Product> items) {

		super(context, textViewResourceId, items);
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		// Used when a product is both electronic and shippable, so the two messages appear on
		// separate lines of one label.
		electronicAndShippingAvailableMessage = getContext().getResources().getString(R.string.available_electronic) + "\n" + getContext().getResources().getString(R.string.standard_shipping_available);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.product_row_search, null);

			holder = new ViewHolder();
			holder.productName = (TextView) convertView.findViewById(R.id.product_name);
			holder.productPrice = (TextView) convertView.findViewById(R.id.product_price);
			holder.productImage = (RemoteImageView) convertView.findViewById(R.id.product_image);
			holder.productRating = (RatingBar) convertView
					.findViewById(R.id.product_ratingbar);
			holder.productRatingBackGround = convertView
			.findViewById(R.id.product_ratingbar_background);
			holder.productRatingText = (TextView) convertView
					.findViewById(R.id.rating_text);
			holder.progress = (LinearLayout)convertView.findViewById(R.id.itemLoading);
			holder.instore_shipping = (TextView)convertView.findViewById(R.id.product_store_shipping);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The product and position are recorded on every bind, so a recycled view's holder refers
		// to the row it now shows, not the one it was inflated for.
		Product mobileProduct = items.get(position);
		holder.product = mobileProduct;
		holder.row = position;
		
		if (mobileProduct != null) 
		{
			if (holder.productName != null) {
				holder.productName.setText(Html.fromHtml(mobileProduct.name));
			}

			if (holder.productPrice != null) {
				if (mobileProduct.hasVariations)
				{
					// The integer formatter uses the default locale's grouping, so in a US locale
					// a price of 12500 shows as 12,500, or as Starting at 12,500 when the product
					// has variations.
					holder.productPrice.setText("Starting at "+nf.format(mobileProduct.price));
				}
				else
				{
					holder.productPrice.setText(nf.format(mobileProduct.price));
				}
			}

			setProductRating(holder, mobileProduct);

			setInstoreShipping(holder, mobileProduct);
			
			
			if (holder.productImage != null) {
				holder.productImage.setURI(mobileProduct.imageURL);
				// The placeholder is set before loadImage so a recycled row does not keep showing
				// the previous product's picture while the new one loads.
				holder.productImage.setImageResource(R.drawable.img_loading);
				holder.productImage.loadImage();
			}
			
			if (holder.progress != null) {
				// Example: with 20 items held and 57 available, only position 19 shows the
				// spinner; once all 57 are held, or the override is on, every row hides it.
				if (!hideSpinner && position==items.size()-1 && items.size()<numRowsAvailable)
				{
					setVisibility(holder.progress,View.VISIBLE);
				}
				else
				{
					setVisibility(holder.progress,View.GONE);
				}
			}
			
		}

		return convertView;
	}
	
	private void setVisibility(View view,int visibility)
	{
		if (view!=null)
		{
			view.setVisibility(visibility);
		}
	}
	
	private void setInstoreShipping(ViewHolder holder, Product mobileProduct)
	{
		if (holder.instore_shipping != null) 
		{
				holder.instore_shipping.setVisibility(View.VISIBLE);

				// This branch sets a first message, which the electronic branch below overwrites
				// when availableElectronic is true; every case uses the available colour.
				if ( mobileProduct.availableInStore) 
				{
					if (mobileProduct.availableToShip)
					{
						holder.instore_shipping.setText(R.string.in_store_pick_up_available);
						holder.instore_shipping.setTextColor(AVAILBLE);
					}
					else
					{
						holder.instore_shipping.setText(R.string.in_store_pick_up_only);
						holder.instore_shipping.setTextColor(AVAILBLE);
					}
				} 
				else 
				{
					holder.instore_shipping.setText(R.string.standard_shipping);		
					holder.instore_shipping.setTextColor(AVAILBLE);
				}
				
				if ( mobileProduct.availableElectronic) 
				{
					if (mobileProduct.availableToShip)
					{
						holder.instore_shipping.setText(electronicAndShippingAvailableMessage);
						holder.instore_shipping.setTextColor(AVAILBLE);
					}
					else
					{
						holder.instore_shipping.setText(R.string.available_electronic);
						holder.instore_shipping.setTextColor(AVAILBLE);
					}
				}
		}
	}

	private void setProductRating(ViewHolder holder, Product mobileProduct) 
	{
		// A rating of 0 counts as no rating; INVISIBLE rather than GONE keeps the bar's space, so
		// unrated rows keep the same layout as rated ones.
		int result = mobileProduct.rating == 0 ? View.INVISIBLE
				: View.VISIBLE;

		if (holder.productRating != null) {
			holder.productRating.setVisibility(result);
			holder.productRating.setRating(mobileProduct.rating);
		}
		
		setVisibility(holder.productRatingBackGround,result);

		if (holder.productRatingText != null
				&& mobileProduct.rating == 0) {
			holder.productRatingText.setText(R.string.product_rating_none);
		} else if (holder.productRatingText != null) {
			holder.productRatingText.setText(R.string.product_rating);
		}
	}

	/**
	 * Also clears any earlier spinner override, so the next load-more spinner can appear.
	 */
	public void setTotalRowsAvailable(long numRowsAvailable)
	{
		this.numRowsAvailable = numRowsAvailable;
		this.hideSpinner = false;
	}
	
	public class ViewHolder {
		Product product;
		public int row;
		TextView productName;
		TextView productPrice;
		RemoteImageView productImage;
		RatingBar productRating;
		public View productRatingBackGround;
		TextView productRatingText;
		LinearLayout progress;
		TextView instore_shipping;
	}

	public boolean isFlinging() {
		return flinging;
	}

	public void setFlinging(boolean flinging) {
		this.flinging = flinging;
	}

	/**
	 * While true, no row shows the spinner, whatever the counts; a later setTotalRowsAvailable
	 * resets it.
	 */
	public void setOverrideSpinnerDisplayAndHide(boolean b) {
		this.hideSpinner = b;
		
	}
}
