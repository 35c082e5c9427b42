/*
 * Shows retailer locations as pins on a Google map and lets the user search again, either by a zip
 * code with optional keywords or by the device's current location. Records arrive in one of two
 * ways. A view intent is unpacked by handleIntent together with the caller's search state, or a
 * FetchFromNetwork task started by executeSearch returns them through onPostExecute on the UI
 * thread. populateMap clears the old pins, adds one per retailer, fits the map around them and
 * writes the search state back as the activity result for the list screen. Both onCreate and
 * onResume finish the activity when the auth token is not valid.
 */
package com.galsavik.redeem.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galsavik.redeem.R;
import com.galsavik.redeem.model.RetailItemizedOverlay;
import com.galsavik.redeem.util.SearchTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached results, search state and the running task are fields read and written only on the UI
 * thread; the background task builds a Return and touches none of them until onPostExecute.
 */
public class RetailMap extends MapActivity {
	/**
	 * Class.toString() starts with "class ", so the key is "class
	 * com.galsavik.redeem.activity.RetailMap.retail_records".
	 */
	public static final String INTENT_RETAIL_RECORDS = RetailMap.class + ".retail_records";
		
	// views references
	private MapView 			mapView = null;
	private MapController 		mapController = null;
	private List<Overlay>		mapOverlays = null;
	/**
	 * One overlay instance is reused across searches; populateMap empties it instead of creating a
	 * new one.
	 */
	private RetailItemizedOverlay 	itemizedoverlay = null;
	private ProgressBar 		progress;
	
	// locally cached results
	private ArrayList<Retailer> retailers = null;

	// async task running for network retrieval operations
	private FetchFromNetwork inprogressTask = null;
	
	// search
	private EditText			 mapSearchInput = null;
	/**
	 * Refers to the same view as mapSearchInput, since both are looked up by
	 * R.id.store_search_input.
	 */
	private EditText 			searchText;
	private String				searchTerms;
	private String				searchValue = "";
	/**
	 * Next network page to request; it is 1 before any results and set to 2 after a successful
	 * fetch, then passed back to the list screen.
	 */
	private int					netPage = 1;
	private int					netTotalNumberRows = 0;
	/**
	 * True only while a current-location search is running; onPostExecute clears it whatever the
	 * result.
	 */
	private boolean				curlocnSearch = false;
	
	// panel used with pin tap action
	private PopupPanel 			panel = null;

	/**
	 * Kept as a field because PopupPanel.show uses its height to lift the popup above the pin.
	 */
	private Drawable 			storePin = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// uch auth token NOT present - do NOT show screen
		if (!NetworkData.isAuthTokenValid()) {
			// Returning here skips setContentView, so none of the view fields are set for this
			// instance.
			finish(); // exitting with faulty token
			return;
		}
				
		// layout
		setContentView(R.layout.retail_map);
		
		mapSearchInput = (EditText) findViewById(R.id.store_search_input);
		
		// dropping pin overlay on map
		mapView = (MapView) findViewById(R.id.mapview);
		
		loadTitleLogo();
		
		mapView.setBuiltInZoomControls(true);
		// This is the map's live overlay list, so clearing or adding to it changes what is drawn.
		mapOverlays = mapView.getOverlays();
		
		storePin = getResources().getDrawable(R.drawable.droppin);				
		itemizedoverlay = new RetailItemizedOverlay(storePin, this);
		
		mapController = mapView.getController();
		// Starting zoom only; zoomToSpan replaces it once a search result is shown.
		mapController.setZoom(10);			
		
		// Must come after mapView is found, because the constructor inflates against the map's
		// parent.
		panel = new PopupPanel(R.layout.retail_map_popup);

		// hide popup panel if zoom control is tapped
		ZoomButtonsController zoomButton = mapView.getZoomButtonsController();
		// With this listener in place, zoom button presses arrive here, so onZoom performs the
		// zoom itself through mapController.
		ZoomButtonsController.OnZoomListener listener = new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				if (visible && panel.isVisible)
				{
					panel.hide();
				}
			}
			@Override
			public void onZoom(boolean zoomIn) {
				if (zoomIn)
				{
					mapController.zoomIn();
				}
				else
				{
					mapController.zoomOut();
				}
			}
		};
		zoomButton.setOnZoomListener(listener);
		
		// The panel is handed to RetailItemizedOverlay before any pins exist, including the pins
		// placed by handleIntent at the end of onCreate.
		RetailItemizedOverlay.assign(panel);
		
		searchText = (EditText)this.findViewById(R.id.store_search_input);
		searchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Only the key-down of Enter starts a search, so the matching key-up does not
					// start a second one; returning true consumes the key so it is not typed into
					// the field.
					onStoreSearch(v);
					return true;
				}
				
				return false;
			}
		});
				
		// return to list mode
		View but = findViewById(R.id.store_list_button);
		if (but != null) {
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returning to the list relies on the result already stored by
					// storeLastSearchResultsForReturn.
					finish();
				}
			});
		}		
		but = findViewById(R.id.store_search_button);
		if (but != null) {
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onStoreSearch(v);
				}
			});
		}
		
		but = findViewById(R.id.store_search_gps_button);
		if (but != null) {
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onGPSMapSearch(v);
				}
			});
		}
		
		progress = (ProgressBar)findViewById(R.id.progress);

		// Runs last, after every view and the overlay exist, because handleIntent may call
		// populateMap.
		handleIntent(getIntent());		
	}
	
	// OnResume()
	@Override
	protected void onResume() {
		super.onResume();
		
		// uch auth token NOT present - do NOT show screen
		if (!NetworkData.isAuthTokenValid()) {
			finish(); // exitting with faulty token
			return;
		}		
	}
	
	private void loadTitleLogo() {
		View logoView = findViewById(R.id.title_logo);
		if (logoView instanceof RemoteImageView) {
			RemoteImageView logoImage = (RemoteImageView)logoView;
			logoImage.setURI(MobileRewards.getAppSettings().getImageURL());
			logoImage.loadImage();			
		}
	}

	// re-center and zoom map based off GPS coordinates
	private void onGPSMapSearch(View view) {
		// A position of exactly 0.0, 0.0 is treated as having no location fix, so a dialog is
		// shown and no search is made.
		if (MobileRewards.whereAmI.getLatitude() == 0. &&
			MobileRewards.whereAmI.getLongitude() == 0.) {
			showNoGPSDialog();
			return;
		}
		
		// perform search
		searchTerms = "";
		searchValue = "";
		
		netPage = 1;
		curlocnSearch = true;
		
		searchText.setText("");
		
		SearchTokenizer.Tokens userInputTokens = new SearchTokenizer.Tokens();
		// A null zip code makes doInBackground search by the current latitude and longitude
		// instead of by zip code.
		userInputTokens.zipCode  = null;
		userInputTokens.keywords = null;
		executeSearch(userInputTokens);			
	}
	
	private void showNoGPSDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_location_error_title)
				.setMessage(R.string.dialog_location_error_text)
				.setPositiveButton(android.R.string.ok, null);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.show();
	}	
			
	protected void storeLastSearchResultsForReturn() {
		Intent data = new Intent();
		data.setAction(RetailList.INTENT_SEARCH_ACTION_VALUE);
		// After a location search, searchValue and searchTerms are both empty strings here.
		data.putExtra(RetailList.INTENT_PARAM_ZIP,					searchValue);
		data.putExtra(RetailList.INTENT_PARAM_KEYWORDS,				searchTerms);
		data.putExtra(RetailList.INTENT_PARAM_NEXT_PAGE,			netPage);
		data.putExtra(RetailList.INTENT_PARAM_TOTAL_RECORDS,		netTotalNumberRows);		
		data.putExtra(RetailList.INTENT_SEARCH_NEW, 				retailers);
		// setResult only stores the data; the caller receives it when this activity finishes, so
		// each later call replaces the earlier result.
		setResult(Activity.RESULT_OK, data);
	}	
		
	private void onStoreSearch(View view) {
		SearchTokenizer.Tokens searchTokens = getSearchTerms();
		
		// validate search terms - returns tokens
		if (searchTokens.zipCode == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
					.setTitle("Search Error")
					.setMessage("Please include a zipcode with your search.")
					.setPositiveButton(android.R.string.ok, null);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.show();
			return;
		}
		
		// API search / fetch of search info - more results will surface
		searchValue = searchTokens.zipCode;
		searchTerms = searchTokens.keywords;
		netPage = 1;
		executeSearch(searchTokens);
	}
	
	/**
	 * Return search tokens for network retrieval
	 */
	private SearchTokenizer.Tokens getSearchTerms() {
		// get searchQuery
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		searchValue = searchText.getText().toString();

		// process search query
		SearchTokenizer.Tokens searchTokens = SearchTokenizer.decodeUserSearchInput(searchValue);
		
		return searchTokens;
	}
	
	/**
	 * Kick off async network fetch
	 * @param searchTokens
	 */
	private void executeSearch(SearchTokenizer.Tokens searchTokens) {
		// The progress bar stays visible until onPostExecute hides it.
		progress.setVisibility(View.VISIBLE);
		
		inprogressTask = new FetchFromNetwork();
		// params[0] is the zip code and params[1] the keywords; either may be null.
		inprogressTask.execute(searchTokens.zipCode, searchTokens.keywords);
	}
	
	//onto ui thread
	private class Return {
		/**
		 * Null when the fetch failed.
		 */
		List<Retailer> retailers;
		/**
		 * 1 means success, 0 an authentication failure and -1 a network failure.
		 */
		int   resultCode;
		long  totalNumberRows = 0;
	}
	
	@Override
	protected void onDestroy() {
		if (inprogressTask != null) {
			// cancel(true) may interrupt doInBackground, and a cancelled AsyncTask does not call
			// onPostExecute, so no views are touched after destruction.
			inprogressTask.cancel(true);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Fetch results from network
	 *
	 */
	private class FetchFromNetwork extends AsyncTask<String, Void, Return> {
		protected Return doInBackground(String... params) {
			String zipCode = params[0];
			String searchTerms = params[1];
			
			List<Retailer> retailResults = null;
			// Stays -1 when a NetworkException is caught; exceptions other than the two caught
			// below are not handled here.
			int status = -1; // blanket assumption of error
			
			NetworkData.SearchMetaData meta = new NetworkData.SearchMetaData();
			
			try {				
				// perform search based off (street) zip code
				if (zipCode != null) {
					// Both branches request page 1 and fill meta with the total number of rows
					// available.
					retailResults = MobileRewards.data.fetchRetailer(zipCode, searchTerms, 1, meta);
				} else {
					retailResults = MobileRewards.data.fetchRetailer(
							MobileRewards.whereAmI.getLatitude(), MobileRewards.whereAmI.getLongitude(),
							1, meta);
				}

				status = 1; // no error				
			} catch (AuthenticationException e) {
				status = 0;
			} catch (NetworkException e) {		
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			}	
			
			// compose return
			Return passBack = new Return();
			passBack.retailers 		= retailResults;
			passBack.resultCode 	= status;
			// meta is read even after a failure, in which case it holds whatever its constructor
			// set.
			passBack.totalNumberRows = meta.totalNumberRowsAvailable;
			
			return passBack;
		}

		protected void onPostExecute(Return passBack) {
			int result = passBack.resultCode;
			List<Retailer> retailResults = passBack.retailers;
			
			boolean shouldFinish = false;
			switch(result) {
			case  1:
				if (retailResults != null && retailResults.size() > 0) {
					// Page 1 has just been fetched, so the next request would be for page 2.
					netPage = 2; // next "page" to fetch from network - updated when content is returned
					// The long total is narrowed to int to fit netTotalNumberRows.
					netTotalNumberRows = (int)passBack.totalNumberRows;
					if (retailers == null) {
						retailers = new ArrayList<Retailer>();
					}
					
					// so that we can return back to the original screen
					populateMap(retailResults);
					
					// common results storage
					retailers.clear();
					retailers.addAll(retailResults);
				} else {
					Toast results = Toast.makeText(RetailMap.this, "No retailers found.", Toast.LENGTH_LONG);
					results.show();
				}
				
				break;
			case  0: 
				Toast auth = Toast.makeText(RetailMap.this, "Authorization error.", Toast.LENGTH_LONG);
				auth.show();
				// Authentication and network errors close the screen after the toast, while an
				// empty result keeps it open for another search.
				shouldFinish = true;
				break;
			case -1: 
				Toast network = Toast.makeText(RetailMap.this, 
						"The network is not available at this time.  " +
						"Please re-try your request at a later time.", 
						Toast.LENGTH_LONG);
				network.show();
				shouldFinish = true;
				break;				
			case -2:
				Toast noResult = Toast.makeText(RetailMap.this, 
						"No results found. Try a different location", 
						Toast.LENGTH_LONG);
				noResult.show();
				break;				
			default: 
				Toast error = Toast.makeText(RetailMap.this, "Program error. Contact support", Toast.LENGTH_LONG);
				error.show();
				break;
			}			

			// hide progress circle
			progress.setVisibility(View.GONE);
			curlocnSearch = false;
			
			if (shouldFinish) {
				// Runs after the progress bar is hidden and curlocnSearch is reset.
				finish();
			}
		}
	}
		
	/**
	 * Handle intents for map list
	 */
	public void onNewIntent(Intent intent) {
		// setIntent makes any later getIntent call return this intent rather than the one that
		// created the activity.
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Show the retailer records and search state passed in with a view intent
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		if (RetailDetail.INTENT_VIEW_ACTION.equals(intent.getAction())) {
			// The double cast turns the Serializable extra into a typed list; the element type is
			// not checked at runtime.
			retailers = (ArrayList<Retailer>)(ArrayList<?>)intent.getSerializableExtra(INTENT_RETAIL_RECORDS);

			searchValue = intent.getStringExtra(RetailList.INTENT_PARAM_ZIP);
			searchTerms = intent.getStringExtra(RetailList.INTENT_PARAM_KEYWORDS);
			// Missing extras fall back to page 1 and 0 total rows.
			netPage   = intent.getIntExtra(RetailList.INTENT_PARAM_NEXT_PAGE, 1);
			netTotalNumberRows = (int)intent.getLongExtra(RetailList.INTENT_PARAM_TOTAL_RECORDS, 0);

			// we must populate screen
			mapSearchInput.setText(searchValue);
			populateMap(retailers);				
		}
	}
	
	private void populateMap(List<Retailer> retailers) {
		// clear out currently shown overlay
		mapOverlays.clear();
		// Both the map's overlay list and the overlay's own items are emptied, so pins from a
		// previous search are not left behind.
		itemizedoverlay.clearOverlayes();
		mapView.invalidate();
		
		// add a pin for each retailer
		ArrayList<GeoPoint> pointList = new ArrayList<GeoPoint> (retailers.size());
		for (Retailer retailRecord : retailers) {
			Retailer r = retailRecord;
			
			// update the location based off latitude / longitude of the retailer
			GeoPoint p = new GeoPoint((int)(r.getLocationLat() * 1E6), (int)(r.getLocationLong() * 1E6));
			pointList.add(p);
			
			OverlayItem overlayitem = new OverlayItem(p, r.getName(), r.getAddress().toString());
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);			
		}
		// The overlay gets the full record list alongside its pins.
		itemizedoverlay.addRetailList(retailers);
		
		// set zoom factor so that all items will be in clear view
		setZoomAndMoveMap(pointList);
		
		// since we have a list of the new data - store it for return back to main page
		storeLastSearchResultsForReturn();
	}
	
	private void setZoomAndMoveMap(ArrayList<GeoPoint> pointList) {
		// Starting at the extremes of int means the first point always replaces all four bounds.
		int minLatitude = Integer.MAX_VALUE;
		int maxLatitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;
		
		for (GeoPoint item : pointList) {
			int latitude = item.getLatitudeE6();
			int longitude = item.getLongitudeE6();
			
			maxLatitude = Math.max(latitude, maxLatitude);
			minLatitude = Math.min(latitude, minLatitude);
			maxLongitude = Math.max(longitude, maxLongitude);
			minLongitude = Math.min(longitude, minLongitude);
			
		}
		
		// For latitudes 40000000 and 40500000 the span is 500000 microdegrees, and the zoom is
		// chosen so that span fits on screen.
		mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
		// The centre is the midpoint of the bounds; with the latitudes above it is 40250000. For
		// valid coordinates the sums stay within int range, since each value is at most 180000000
		// in magnitude.
		mapController.animateTo(new GeoPoint( (maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2 ));
		
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn; MapActivity requires each subclass to report this.
		return false;
	}
	
	/**
	 * PopupPanel
	 *
	 */
	public class PopupPanel {		
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			// The parent is passed so the inflated layout params resolve, while attachToRoot false
			// keeps the popup off screen until show adds it.
			ViewGroup parent = (ViewGroup) mapView.getParent();
			popup = getLayoutInflater().inflate(layout, parent, false);
		};

		public View getView() {
			return(popup);
		}

		public void show(GeoPoint geo) {
			// currently out...hide
			hide();
			
			MapView.LayoutParams mapParams = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, geo, 0, -storePin.getIntrinsicHeight(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			
			// position the popup relative to the map point
			mapParams.mode = MapView.LayoutParams.MODE_MAP;
			
			// hide runs first, so the same view is never added to the map twice.
			mapView.addView(popup, mapParams);
			mapController.animateTo(geo);
			isVisible = true;
		}

		public void hide() {
			// The flag guard means getParent is only called on a popup that was actually added to
			// a view group.
			if (isVisible) {				
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}		
		}
	}
}
