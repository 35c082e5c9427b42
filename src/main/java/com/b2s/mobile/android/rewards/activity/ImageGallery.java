/*
 * Shows a product's images as a thumbnail Gallery above a full-size ImageSwitcher. The URL table
 * for the product is loaded through FetchFromNetwork unless it was restored from saved state. Only
 * row 0 of the two-dimensional images array is used, both for thumbnails and for the large image.
 * Selecting a thumbnail loads it into the switcher's hidden view, marks it in imagesViewed and
 * queues a page-view event carrying the viewing band reached. createGallery must run only once
 * images is non-null, because the adapter and imagesViewed are sized from images[0].
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.analytics.Analytics.GalleryPercentViewed;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;

public class ImageGallery extends AuthenticatedActivity
		implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	private static final String INTENT_PARAM_APP_SECTION =
			"appSection";

	private static final String INTENT_PARAM_CATEGORY_HISTORY =
		"categoryHistory";

	/**
	 * Keys for saved state; they must match between onSaveInstanceState and onCreate.
	 */
	private static final String SAVED_APP_SECTION =
		String.valueOf(ItemDetail.class) + ".appSection";

	private static final String SAVED_CATEGORY_HEIRACHY =
		String.valueOf(ItemDetail.class) + ".categoryHeirarchy";

	private static final String SAVED_PCT_VIEWED =
			String.valueOf(ItemDetail.class) + ".pctViewed";

	private Product product;
	private String[] categoryHiearchy;
	private ImageSwitcher mSwitcher;
	private String[][] images                 	= null;
	private boolean[] imagesViewed             	= null;
	private String appSection                   = null;
	/**
	 * Highest viewing band reached so far; it only moves up, one band per step, in
	 * calculatePctViewed.
	 */
	private Analytics.GalleryPercentViewed pctViewed = GalleryPercentViewed.AT_LEAST_ONE;
		
	/*
	 * LIFECYCLE
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		// Setup window
		setContentView(R.layout.image_gallery);

		// Were we called with any parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.product = (Product) extras.getSerializable(
					"com.b2c.mobile.android.rewards.model.Product");
			this.appSection = extras.getString(INTENT_PARAM_APP_SECTION);
			this.categoryHiearchy = extras.getStringArray(
					INTENT_PARAM_CATEGORY_HISTORY);
		}

		// Restore state from previous instance
		if (savedInstanceState != null) {
			this.images = (String[][]) savedInstanceState.getSerializable("images");
			this.product =
				(Product) savedInstanceState.getSerializable("product");
			this.appSection =
				savedInstanceState.getString(SAVED_APP_SECTION);
			this.categoryHiearchy =
				savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);
			this.pctViewed =
					(GalleryPercentViewed) savedInstanceState.getSerializable(SAVED_PCT_VIEWED);
			// imagesViewed is not saved, so after recreation every image counts as unseen again
			// while pctViewed keeps its saved band.
			if (images != null) {
				imagesViewed = new boolean[images[0].length];
				createGallery();
			}
		}

		// Fetch image URLS
		if (images == null) {
			// No restored table means the URLs are fetched now; the progress view stays up until
			// onPostExecute.
			fetchImageUrl(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) return;

		queueAnalyticsOnlyAfterFirst(Analytics.imagesPageView(
			product, appSection, categoryHiearchy,
			GalleryPercentViewed.AT_LEAST_ONE));
	}

	/*
	 * EVENT HANDLERS
	 */

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// getNextView is the switcher's currently hidden child, so the image loads there before
		// showNext fades it in.
		RemoteImageView riv = (RemoteImageView) mSwitcher.getNextView();
		riv.setURI(images[0][position]);
		riv.loadImage();
		mSwitcher.showNext();
		imagesViewed[position] = true;

		// This local shadows the field; calculatePctViewed updates the field itself.
		GalleryPercentViewed pctViewed = calculatePctViewed();
		queueAnalyticsFirst(Analytics.imagesPageView(
			product, appSection, categoryHiearchy, pctViewed));
	}

	/*
	 * CALL-BACKS
	 */

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	@Override
	public View makeView() {
		// Called by the switcher to build each of its two child views; the black background and
		// FIT_CENTER give a letterboxed full-size image.
		RemoteImageView i = new RemoteImageView(this, null);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	/*
	 * UTILITY METHODS
	 */
	
	private GalleryPercentViewed calculatePctViewed() {
		int totalImages = imagesViewed.length;
		int totalImagesViewed = 0;
		GalleryPercentViewed pctViewed = GalleryPercentViewed.AT_LEAST_ONE;
		
		for(int i =0; i < imagesViewed.length; i++) {
			if(imagesViewed[i]) totalImagesViewed += 1;
		}
		
		// Float division gives the viewed share. For example, 2 of 6 images gives 0.333..., which
		// reaches the 0.33 band.
		float pctViewedCalc = totalImagesViewed / (float)totalImages;
		
		// Bands are checked in ascending order, each only from the one below, so one call can
		// climb several. Viewing 3 of 3 from AT_LEAST_ONE moves through THIRTY_THREE and FIFTY to
		// ONE_HUNDRED. If no band is crossed, the method returns AT_LEAST_ONE, not the stored
		// band.
		if(pctViewedCalc >= .33 &&
				this.pctViewed == GalleryPercentViewed.AT_LEAST_ONE) {
			pctViewed = GalleryPercentViewed.THIRTY_THREE;
			this.pctViewed = pctViewed;
		}
		
		if(pctViewedCalc >= .50 &&
				this.pctViewed == GalleryPercentViewed.THIRTY_THREE) {
			pctViewed = GalleryPercentViewed.FIFTY;
			this.pctViewed = pctViewed;
		}
		
		if(pctViewedCalc >= 1 &&
				this.pctViewed == GalleryPercentViewed.FIFTY) {
			pctViewed = GalleryPercentViewed.ONE_HUNDRED;
			this.pctViewed = pctViewed;
		}
		
		return pctViewed;
	}

	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		
		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return images[0].length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built for every position and convertView is not reused; the loading
			// drawable is set as a placeholder before loadImage is called.
			RemoteImageView i = new RemoteImageView(mContext, null);
			i.setURI(images[0][position]);
			i.setImageResource(R.drawable.img_loading);
			i.loadImage();
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			return i;
		}
	}
	
	private void createGallery() {
		mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		mSwitcher.setFactory(this);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
			android.R.anim.fade_in));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
			android.R.anim.fade_out));

		Gallery g = (Gallery) findViewById(R.id.gallery);
		g.setAdapter(new ImageAdapter(this));
		g.setOnItemSelectedListener(this);

		// With a single image the thumbnail strip is hidden but still takes its space, because
		// INVISIBLE keeps it in the layout.
		if (images[0].length == 1) {
			g.setVisibility(View.INVISIBLE);
		}
	}

	/*
	 * NETWORK CALLS
	 */

	private void fetchImageUrl(int position) {
		// The gallery frame is hidden and the progress view shown until onPostExecute calls
		// setDetailProgressBar(false); position is not used.
		setDetailProgressBar(true);
		watchAsyncTask(
				new FetchFromNetwork().execute(product.productId));
	}

	/*
	 * CALL-BACKS
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// String[][] is Serializable, so the URL table survives recreation and the fetch is
		// skipped.
		outState.putSerializable("images", images);
		outState.putSerializable("product", product);
		outState.putStringArray(SAVED_CATEGORY_HEIRACHY, categoryHiearchy);
		outState.putString(SAVED_APP_SECTION, appSection);
		outState.putSerializable(SAVED_PCT_VIEWED, pctViewed);

		super.onSaveInstanceState(outState);
	}


	/*
	 * UTILITY METHODS
	 */

	private void setDetailProgressBar(Boolean visisble) {
		RelativeLayout rl = (RelativeLayout)
			findViewById(R.id.image_gallery_frame);
		View pb = findViewById(R.id.image_gallery_progress);
		if (visisble) {
			rl.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} else {
			rl.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
	}

	/*
	 * LOCAL CLASSES
	 */

	private class FetchFromNetwork
			extends AsyncTask<String, Void, String[][]> {

		@Override
		protected String[][] doInBackground(String... params) {
		  // A NetworkException leaves result null, which onPostExecute treats as a failure. An
		  // authentication error also returns null after onAuthenitcationError is called.
		  String[][] result = null;
			try {
				result = MobileRewards.data.fetchProductImages(params[0]);
			} catch (NetworkException ex) {
				// No uris loaded
			} catch (AuthenticationException ex) {
				onAuthenitcationError();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[][] result) {
			setDetailProgressBar(false);
			images = result;

			if (images == null) {
				networkErrorNotice();
				finish();
			} else {
				// One viewed flag per image, all false, sized to the first row.
				imagesViewed = new boolean[images[0].length];
				createGallery();
			}
		}
	}
}
