package com.galsavik.redeem.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.AuthenticatedActivity;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.util.MapsIntegration;
import com.galsavik.redeem.R;

import java.util.ArrayList;

/**
 * Shows one retailer's name, details and address. When opened with the VIEW action, it fetches the
 * details from the network.
 */
public class RetailDetail extends AuthenticatedActivity {
	/* ********************************************************* *
	 * Intent/Application information                            *
	 * Declare intent actions and recieved/outgoing parameters   *
	 * NOTE: May need to add to AndroidManifest.xml as well      *
	 * ********************************************************* */
	public static final String INTENT_VIEW_ACTION = RetailDetail.class
			+ ".VIEW";
	/**
	 * Keys are built from the Class's toString, which is "class " plus the full name. For example,
	 * "class com.galsavik.redeem.activity.RetailDetail.retailer".
	 */
	public static final String INTENT_PARAM_RETAIL = RetailDetail.class
			+ ".retailer";

	/* ****************************** *
	 * Activity member variables      *
	 * ****************************** */
	// Retailer object
	private Retailer retailer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup is skipped if the activity is already finishing once super.onCreate returns.
		if (!isFinishing()) {
			setContentView(R.layout.retail_detail);

			// OnClick listener for the store directions button
			Button b = (Button) findViewById(R.id.store_directions);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDirections();
				}
			});

			// Restore the retailer when the activity is being recreated.
			if (savedInstanceState != null) {
				// On recreation the saved retailer is shown directly. No network fetch is repeated
				// and the progress view is hidden.
				retailer = (Retailer) savedInstanceState
						.getSerializable("retailer");
				showProgress(false);
				populateScreen(retailer);
			} else {
				// Handle the intent from the activity launching this one.
				handleIntent(getIntent());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {

		}
	}

	@Override
	protected boolean isEarnModule() {

		return true;
	}
	
	private void showProgress(boolean visible) {
		View data = findViewById(R.id.scroller);
		View progress = findViewById(R.id.progress);
		if (visible) {
			data.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			data.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * When directions button is clicked 
	 */
	protected void onDirections() {
		// Only the retailer's coordinates reach the maps URL; the name is passed but not used
		// there.
		MapsIntegration.openNavigation(this, retailer.getLocationLat(), retailer.getLocationLong(),
				retailer.getName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent() calls return this intent instead of the original
		// launch intent.
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Parse the dropped in intent for extra's containing the :Retailer: object
	 * contained in the map view.
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// Any intent carrying the extra replaces the retailer. Only the VIEW action also fills the
		// screen and starts the fetch.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			retailer = (Retailer) extras
					.getSerializable(INTENT_PARAM_RETAIL);
		}

		if (INTENT_VIEW_ACTION.equals(intent.getAction())) {
			Retailer theRetailer = (Retailer) intent
					.getSerializableExtra(INTENT_PARAM_RETAIL);
			retailer = theRetailer;
			populateScreen(theRetailer);
			onLoad(theRetailer);
		}
	}

	/**
	 * Update the screen with data from the :Retailer:
	 * 
	 * @param theRetailer
	 *            The object containing the details for this store
	 */
	private void populateScreen(Retailer theRetailer) {
		TextView tv = (TextView) findViewById(R.id.store_name);
		tv.setText(theRetailer.getName());

		tv = (TextView) findViewById(R.id.store_details);
		tv.setText(theRetailer.getDetails());

		tv = (TextView) findViewById(R.id.store_address);
		tv.setText(theRetailer.getAddress());
	}

	/**
	 * Load the detail for this :Retailer: object from the network.
	 * 
	 * @param theRetailer
	 */
	public void onLoad(Retailer theRetailer) {
		// Progress stays visible until a successful fetch. On a network failure the activity
		// finishes instead.
		showProgress(true);
		FetchFromNetwork backgroundFetch = new FetchFromNetwork();
		watchAsyncTask(backgroundFetch);
		// The order xid, sid must match params[0] and params[1] in doInBackground.
		backgroundFetch
				.execute(theRetailer.getXid(), theRetailer.getSid());
	}

	/**
	 * Kick off the single map activity with exactly one store
	 * 
	 * @param v
	 *            (unused)
	 */
	public void onSingleMap(View v) {
		Intent launchMap = new Intent(this, RetailMapSinglePin.class);
		launchMap.setAction(INTENT_VIEW_ACTION);

		// RetailMapSinglePin takes a list of records, so the one retailer is wrapped in a
		// single-element list.
		ArrayList<Retailer> listToShowOnMap = new ArrayList<Retailer>(1);
		listToShowOnMap.add(retailer);

		launchMap.putExtra(
				RetailMapSinglePin.INTENT_RETAIL_RECORDS,
				listToShowOnMap);
		startActivity(launchMap);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search request from starting here.
		return false;
	}

	/**
	 * Save the Retailer object as part of the instance state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key "retailer" must match the one read back in onCreate.
		outState.putSerializable("retailer", retailer);
		super.onSaveInstanceState(outState);
	}
	
	/* ********************************************************* 
	 * Private classes to download more details about the        *
	 * :Retailer: object from the API. Gives a callback for      *
	 * successful or failed downloads.                           *
	 * ********************************************************* */

	private class Return {
		/**
		 * 1 means success, 0 means an authentication failure, and -1 means a network failure.
		 */
		int resultCode;
		Retailer retailer;
	}

	private class FetchFromNetwork extends AsyncTask<String, Void, Return> {

		@Override
		protected Return doInBackground(String... params) {
			String xid = params[0];
			String sid = params[1];

			// Starts at -1, so a fetch that does not reach success is reported as a network
			// failure.
			int result = -1;

			Retailer retailerResult = null;

			try {
				retailerResult = MobileRewards.data
						.fetchRetailerDetail(xid, sid);
				// Success
				result = 1;
			} catch (NetworkException e) {
                if (MobileRewards.globalBuildConfig.isDeveloperMode())
                    e.printStackTrace();
				result = -1;
			} catch (AuthenticationException e) {

				result = 0;
			}

			Return r = new Return();
			r.retailer = retailerResult;
			r.resultCode = result;

			return r;
		}

		@Override
		protected void onPostExecute(Return r) {

			int result = r.resultCode;

			/* ********************************************
			 * Sucessful network Fetched :Retailer: object.
			 * ********************************************/
			if (result == 1) {
				// Only the details are copied from the fetched result. Name and address stay as
				// they came in the intent.
				retailer.setDetails(r.retailer.getDetails());
				populateScreen(retailer);
				showProgress(false);
			}
			/* *******************************
			 * AuthenitcationException occured
			 * ******************************/
			if (result == 0) {
				onAuthenitcationError();
			}

			/* ***************************
			 * We have a network exception
			 * ***************************/
			if (result == -1) {
				networkErrorNotice();
				// After the notice, a network failure closes this screen.
				finish();
			}
		}
	}
}
