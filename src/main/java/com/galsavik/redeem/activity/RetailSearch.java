package com.galsavik.redeem.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.AuthenticatedActivity;
import com.b2s.mobile.android.rewards.model.Earn;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.galsavik.redeem.R;

/**
 * Search screen for retailers: shows the featured earn deal and starts RetailList by zip code or
 * GPS position, or RetailDetail for the featured deal.
 */
public class RetailSearch extends AuthenticatedActivity {

	private TextView address;
	private TextView name;
	private TextView deal;
	private TextView distance;
	private EditText zipCode;
	private EditText keywords;

	/**
	 * Built once in onCreate and reused by every search, so extras put by an earlier search stay
	 * on it; only the action differs between zip and GPS searches.
	 */
	private Intent searchResultsIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retail_search);

		// Map the text fields we need to use later
		address = (TextView) findViewById(R.id.retailer_address);
		name = (TextView) findViewById(R.id.retailer_name);
		deal = (TextView) findViewById(R.id.retailer_discount);
		distance = (TextView) findViewById(R.id.retailer_distance);

		zipCode = (EditText) findViewById(R.id.retail_search_zip_input);
		keywords = (EditText) findViewById(R.id.retail_search_keyword_input);

		// Build intent to launch search list
		searchResultsIntent = new Intent(this, RetailList.class);

		//Add a listener to the zip input field so Android IME will trigger a search when pressed
		zipCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes the search action; any other action returns false and
				// keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onZipSearch(v);
					return true;
				}
				return false;
			}
		});
		
		//Handle hard vs soft keyboards binding IME search action to enter key. This will make sure the pressing of enter triggers search.
		zipCode.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is matched, so one Enter press runs one search rather than one
				// on key down and another on key up.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					onZipSearch(v);
					return true;
				}
				return false;
			}
		});
		
		//Add a listener to the keyword input field so Android IME will trigger a search when pressed
		keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyword field runs the same zip search, so a keyword search still needs a
				// zip code in the zip field.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onZipSearch(v);
					return true;
				}
				return false;
			}
		});
		
		// Handle hard vs soft keyboards binding IME search action to enter key. This will make sure the pressing of enter triggers search.
		keywords.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					onZipSearch(v);
					return true;
				}
				return false;
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips filling the screen when the activity is already finishing.
		if (!isFinishing()) {
			// Set the screen values from the featured earn info
			populateScreen();
		}
	}

	private void populateScreen() {
		Earn earnInfo = MobileRewards.currentUser.getEarnInfo();
		// With no earn info the featured fields keep whatever the layout shows.
		if (earnInfo != null) {
			// Populate the screen from the Mobile Rewards Earn model
			address.setText(earnInfo.getAddress());
			name.setText(earnInfo.getName());
			deal.setText(earnInfo.getOffer());
			distance.setText(earnInfo.getDistance());
		}
	}

	/**
	 * Shared by both input fields' key and IME handlers; v is the field or button that triggered
	 * it and only supplies the window token for hiding the keyboard.
	 */
	public void onZipSearch(View v) {
		// Hide the keyboard and read the entered text data
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);				
		String zipCodeEntered = zipCode.getText().toString();
		String keywordsEntered = keywords.getText().toString();

		// The rule is exactly five characters, with no digit check: "1234", "123456" or an empty
		// field show the dialog, while "12a45" is accepted.
		if (zipCodeEntered == null || zipCodeEntered.length() != 5) {
			showNoZipDialog();
		} else {
			searchResultsIntent.putExtra(RetailList.INTENT_PARAM_ZIP,
					zipCodeEntered);

			// Keywords may be empty; they are passed as entered.
			searchResultsIntent.putExtra(RetailList.INTENT_PARAM_KEYWORDS,
					keywordsEntered);

			searchResultsIntent.setAction(RetailList.INTENT_SEARCH_ZIP);

			// Make the call to start the new activity for the results
			startActivity(searchResultsIntent);
		}
	}

	/**
	 * A position of exactly (0.0, 0.0) counts as no fix; a position with only one coordinate at
	 * zero is searched.
	 */
	public void onGPSSearch(View v) {
		// Check to ensure GPS coordinates are set if not show a dialog
		// informing of the GPS feature
		if (MobileRewards.whereAmI.getLatitude() == 0.0
				&& MobileRewards.whereAmI.getLongitude() == 0.0) {
			showNoGPSDialog();
		} else {
			// Add the GPS coordinates to intent
			searchResultsIntent.putExtra(RetailList.INTENT_PARAM_GPS_LAT,
					MobileRewards.whereAmI.getLatitude());
			searchResultsIntent.putExtra(RetailList.INTENT_PARAM_GPS_LONG,
					MobileRewards.whereAmI.getLongitude());

			searchResultsIntent.setAction(RetailList.INTENT_SEARCH_GPS);

			// Make the call to start the new activity for the GPS
			startActivity(searchResultsIntent);
		}
	}

	public void onFeatured(View view) {
		Earn earnInfo = MobileRewards.currentUser.getEarnInfo();
		if (earnInfo == null) {
			return;
		}

		// Create the Retailer object to store the featured retailer
		// deal
		Retailer theRetailer = new Retailer();

		// Only ids, name, address and coordinates are copied; offer and distance stay unset on
		// this Retailer.
		theRetailer.setSid(earnInfo.getSid());
		theRetailer.setXid(earnInfo.getXid());
		theRetailer.setName(earnInfo.getName());
		theRetailer.setAddress(earnInfo.getAddress());
		theRetailer.setLocationLat(earnInfo.getLocationLat());
		theRetailer.setLocationLong(earnInfo.getLocationLong());

		// Create the Intent for the Featured Deal Details
		Intent open = new Intent(this, RetailDetail.class);
		open.setAction(RetailDetail.INTENT_VIEW_ACTION);
		open.putExtra(RetailDetail.INTENT_PARAM_RETAIL, theRetailer);

		startActivity(open);
	}

	private void showNoGPSDialog() {
		AlertDialog.Builder confirm = new Builder(this);
		confirm.setTitle(R.string.dialog_location_error_title)
				.setMessage(R.string.dialog_location_error_text)
				.setPositiveButton(android.R.string.ok, null);

		confirm.setCancelable(true);
		confirm.show();
	}

	private void showNoZipDialog() {
		AlertDialog.Builder confirm = new Builder(this);
		confirm.setTitle("Zip Code")
				.setMessage("You must enter a zipcode in order to search.")
				.setPositiveButton(android.R.string.ok, null);

		confirm.setCancelable(true);
		confirm.show();
	}

	@Override
	protected boolean isEarnModule() {
		return true;
	}
}
