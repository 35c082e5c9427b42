/*
 * Lists the text features of one product. The product comes in the launching intent as a
 * serialized Product, together with the app section and category history used for analytics. The
 * list is backed by productFeatures through FeatureListAdapter. On a fresh start FetchFromNetwork
 * loads the features on a background thread, and onPostExecute appends them on the UI thread. All
 * of these fields, including the fetched list, are written in onSaveInstanceState and read back in
 * onCreate, so a recreated activity skips the fetch when the list is non-empty. A failed fetch
 * shows a network notice and closes the screen; an authentication failure goes to
 * onAuthenitcationError.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;

import java.util.ArrayList;
import java.util.List;

/**
 * Display the features that make up an item
 */
public final class Features extends AuthenticatedActivity {
	
	private static final String INTENT_PARAM_APP_SECTION =
			"appSection";

	private static final String INTENT_PARAM_CATEGORY_HISTORY =
		"categoryHistory";

	/**
	 * Keys for state saved across recreation; they must match between onSaveInstanceState and
	 * onCreate.
	 */
	private static final String SAVED_APP_SECTION =
		String.valueOf(ItemDetail.class) + ".appSection";

	private static final String SAVED_CATEGORY_HEIRACHY =
		String.valueOf(ItemDetail.class) + ".categoryHeirarchy";

	private ArrayList<String> productFeatures        = null;
	private FeatureListAdapter featuresListAdapter = null;
	private ListView list                           = null;
	private String appSection                       = null;
	private Product product;
	private String[] categoryHiearchy;
	/*
	 * LIFECYCLE
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		// Retrieve any params pass into this activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.product = (Product) extras.getSerializable(
					"com.b2c.mobile.android.rewards.model.Product");
			this.appSection = extras.getString(INTENT_PARAM_APP_SECTION);
			this.categoryHiearchy = extras
					.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
		}

		// View
		setContentView(R.layout.features);

		// Create the adapters
		list = (ListView) findViewById(android.R.id.list);
		
		productFeatures = new ArrayList<String>();
		featuresListAdapter =
			new FeatureListAdapter(this, R.layout.feature_row, productFeatures);
		list.setAdapter(featuresListAdapter);
		list.setEmptyView(findViewById(android.R.id.empty));

		// If a previous instance, recreate state
		if (savedInstanceState != null) {
			// Saved state overrides the intent extras read above, since it is applied afterwards.
			this.product =
				(Product) savedInstanceState.getSerializable("product");
			this.appSection =
				savedInstanceState.getString(SAVED_APP_SECTION);
			this.categoryHiearchy =
				savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);
			// The restored features are added into the existing list instead of replacing it,
			// because the adapter already holds a reference to that list object.
			this.productFeatures.addAll((ArrayList<String>)
				savedInstanceState.getSerializable("features"));
			featuresListAdapter.notifyDataSetChanged();
		}

		// Setup window title and utility bar
		configureActionBar(ActionBarType.NORMAL);
		populateUtilityBar();
		populateProductHeader(product);

		// If we don't have any saved features, fetch from server
		if (productFeatures.size() < 1) {
			// An empty list means nothing was restored, so the features are fetched. A fetch that
			// returns no features leaves the list empty, and the empty view stays shown.
			onLastListItemDisplayed(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) return;

		// Uses the same featuresPageView event that onPostExecute queues with queueAnalyticsFirst
		// after a successful fetch.
		queueAnalyticsOnlyAfterFirst(Analytics.featuresPageView(
			product, appSection, categoryHiearchy));
	}

	/*
	 * EVENT HANDLERS
	 */

	private void onLastListItemDisplayed(int position) {
		Params params = new Params();
		// Requires product to be set, from extras or saved state; the position argument is not
		// used.
		params.productId = product.productId;
		this.watchAsyncTask(
				new FetchFromNetwork().execute(params));
	}

	/*
	 * CALL-BACKS
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("product", product);
		// ArrayList is Serializable, so the fetched features survive recreation without another
		// request.
		outState.putSerializable("features", productFeatures);
		outState.putStringArray(SAVED_CATEGORY_HEIRACHY, categoryHiearchy);
		outState.putString(SAVED_APP_SECTION, appSection);

		super.onSaveInstanceState(outState);
	}

	/*
	 * LOCAL CLASSES
	 */

	private static class FeatureListAdapter
			extends ArrayAdapter<String> {

		private List<String> features;
		private LayoutInflater inflater;

		public FeatureListAdapter(Context context,
				int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			this.features = items;
			this.inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is supplied, and the
			// ViewHolder tag spares repeated findViewById calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.feature_row, null);

				holder = new ViewHolder();
				holder.value = (TextView)
						convertView.findViewById(R.id.feature_value);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String feature = features.get(position);
			if (feature != null && holder.value != null) {
				holder.value.setText(feature);
			}

			return convertView;
		}

		private static class ViewHolder {
			TextView value;
		}
	}

	private class Params {
		String productId = null;
	}

	// networkResult: 1 = success, 0 = authentication error, -1 = failed
	private class Results {
		String[] featuresArray = null;
		/**
		 * Starts as failure (-1), so a result only counts as success once fetchProductFeatures
		 * returns.
		 */
		long networkResult = -1L;
	}

	private class FetchFromNetwork
			extends AsyncTask<Params, Void, Results> {

		@Override
		protected Results doInBackground(Params... params) {
			Results results = new Results();
			try {
				String[] features =
						MobileRewards.data.fetchProductFeatures(params[0].productId);
				results.featuresArray = features;
				results.networkResult = 1L;

			} catch (NetworkException ex) {
				results.networkResult = -1L;
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					ex.printStackTrace();
				}
			} catch (AuthenticationException ex) {
				results.networkResult = 0L;
			}

			return results;
		}

		@Override
		protected void onPostExecute(Results result) {
			// Exactly one branch runs, chosen by networkResult. A successful fetch with a null
			// array adds nothing but still queues the page view.
			if (result.networkResult == 1L) {
				if (result.featuresArray != null) {
					for(int i = 0; i < result.featuresArray.length; i++) {
						productFeatures.add(result.featuresArray[i]);
					}
					featuresListAdapter.notifyDataSetChanged();
				}
				queueAnalyticsFirst(Analytics.featuresPageView(
					product, appSection, categoryHiearchy));
			}

			if (result.networkResult == 0L) {
				Features.this.onAuthenitcationError(true);
			}
			
			if (result.networkResult == -1L) {
				networkErrorNotice();
				finish();
			}
		}
	}
}
