/*
 * Displays stores on a Google map, either for one product (when productId is set) or for the
 * shared cart, and lets the user search for stores by typed location or by current GPS fix.
 * onCreate checks the auth token, builds the map, pin overlay, popup panel and listeners, then
 * handleIntent draws any stores passed in the launching intent. A search clears the pins, shows
 * the progress bar and runs FetchFromNetwork, whose onPostExecute refills the store list and calls
 * populateMap. populateMap fits the map to the pins and calls setResult, so the calling activity
 * receives the latest search text and stores. The curlocnSearch flag is set by a GPS search, read
 * on the background thread and cleared when the fetch completes.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Store;
import com.b2s.mobile.android.rewards.model.StoreItemizedOverlay;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreMap extends MapActivity {

	/**
	 * Extra keys read in handleIntent; the sender must use the same strings.
	 */
	private static final String INTENT_PARAM_PRODUCT_KEY = "com.b2c.mobile.android.rewards.model.Product";
	private static final String INTENT_PARAM_APP_SECTION = "appSection";
	private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";
	/**
	 * Built from Class.toString(), so the key begins with "class " followed by the full class
	 * name; senders must use this constant rather than a literal.
	 */
	public static final String INTENT_STORE_PRODID = StoreMap.class.toString()
			+ ".product_id";
	private static final String SAVED_APP_SECTION = ItemDetail.class.toString()
			+ ".appSection";
	private static final String SAVED_CATEGORY_HEIRACHY = ItemDetail.class
			.toString() + ".categoryHeirarchy";
	private MapView mapView = null;
	private MapController mapController = null;
	private List<Overlay> mapOverlays = null;
	private StoreItemizedOverlay itemizedoverlay = null;
	/**
	 * Captured when the activity is constructed; it is sent to the server only when productId is
	 * null.
	 */
	private HashMap<String, Product> cart = MobileRewards.currentCart;
	/**
	 * Replaced by handleIntent and by every fetch result, and serialized into the result intent.
	 */
	private ArrayList<Store> store = null;
	private FetchFromNetwork backgroundFetch = null;
	private EditText searchInput = null;
	/**
	 * Looked up by the same id as searchInput, so both fields refer to one view.
	 */
	private EditText searchEditText = null;
	private String searchValue = "";
	/**
	 * True only from a GPS search until its fetch result arrives; it makes the fetch ignore the
	 * typed text.
	 */
	private boolean curlocnSearch = false;
	private PopupPanel panel = null;
	private Drawable storePin = null;
	/**
	 * Null means cart mode; otherwise every fetch is limited to this product.
	 */
	private String productId;
	private ProgressBar progress;
	/**
	 * Non-null when opened from an item detail screen; chooses which analytics page view is
	 * logged.
	 */
	private Product product = null;
	private String appSection = null;
	private String[] categoryHiearchy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With an invalid token no views are set up, so nothing else in onCreate may run.
		if (!NetworkData.isAuthTokenValid()) {
			finish();
		} else {
			setContentView(R.layout.store_map);

			searchInput = (EditText) findViewById(R.id.store_search_input);
			mapView = (MapView) findViewById(R.id.mapview);
			loadTitleLogo();

			// Set Built in Zoom Controls
			mapView.setBuiltInZoomControls(true);

			// Setup pin icon
			mapOverlays = mapView.getOverlays();
			storePin = getResources().getDrawable(
					R.drawable.img_map_store_indicator);
			itemizedoverlay = new StoreItemizedOverlay(storePin, this);

			mapController = mapView.getController();
			// Starting zoom only; setZoomAndMoveMap replaces it once stores are drawn.
			mapController.setZoom(10);

			// Setup pin popup
			panel = new PopupPanel(R.layout.popup);

			ZoomButtonsController zoomButton = mapView
					.getZoomButtonsController();
			// Zoom presses are forwarded to the controller, and the store popup is hidden each
			// time the zoom buttons appear.
			ZoomButtonsController.OnZoomListener listener = new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onVisibilityChanged(boolean visible) {
					if (visible) {
						if (panel.isVisible) {
							panel.hide();
						}
					}
				}

				@Override
				public void onZoom(boolean zoomIn) {
					if (zoomIn) {
						mapController.zoomIn();
					} else {
						mapController.zoomOut();
					}
				}
			};
			zoomButton.setOnZoomListener(listener);

			// Passes the panel to StoreItemizedOverlay through a static method; it must run after
			// the panel is built.
			StoreItemizedOverlay.assign(panel);

			// Setup search
			searchEditText = (EditText) findViewById(R.id.store_search_input);
			// Only the key-down of Enter starts a search and is consumed; the key-up and all other
			// keys return false and reach the EditText.
			searchEditText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;

					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						// Perform action on key press
						onStoreSearch(v);
						handled = true;
					}
					return handled;
				}
			});

			// Setup activity buttons

			View listButton = findViewById(R.id.store_list_button);
			if (listButton != null) {
				listButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Finishing returns to the caller with whatever result populateMap last
						// set.
						finish();
					}
				});
			}

			View searchButton = findViewById(R.id.store_search_button);
			if (searchButton != null) {
				searchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						onStoreSearch(view);
					}
				});
			}
			View curlocnsearchButton = findViewById(R.id.store_search_gps_button);
			if (curlocnsearchButton != null) {
				curlocnsearchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						onGPSSearch(view);
					}
				});
			}

			progress = (ProgressBar) findViewById(R.id.progress);
			// Runs last because handleIntent uses searchInput, mapOverlays, itemizedoverlay and
			// mapView, all set above.
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Logs a page view on every resume; a null product means the map was opened from the cart.
		if (!NetworkData.isAuthTokenValid()) {
			finish();
		} else if (product == null) {
			// store map view from cart
			Analytics.storeMapPageViewCart(searchValue).run();
		} else {
			// store map view from item detail views
			Analytics.storeMapPageViewItemDetail(searchValue, product,
					appSection, categoryHiearchy).run();
		}
	}

	private void loadTitleLogo() {
		View logoView = findViewById(R.id.title_logo);
		if (logoView instanceof RemoteImageView) {
			RemoteImageView iv = (RemoteImageView) logoView;
			iv.setURI(MobileRewards.getAppSettings().getImageURL());
			iv.loadImage();
		}
	}

	private void onGPSSearch(View view) {
		// A latitude and longitude of exactly 0 is taken as "no fix", so a real position at 0,0
		// also shows the dialog.
		if (MobileRewards.whereAmI.getLatitude() == 0
				&& MobileRewards.whereAmI.getLongitude() == 0) {
			showNoGPSDialog();
		} else {
			// Clears the text so the recorded searchValue is empty for a location search; the flag
			// then overrides any term in the fetch.
			curlocnSearch = true;
			searchEditText.setText("");
			searchValue = "";
			onStoreSearch(view);
		}
	}

	private void showNoGPSDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setTitle(R.string.dialog_location_error_title);
		builder = builder.setMessage(R.string.dialog_location_error_text)
				.setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		builder.show();
	}

	protected void storeLastSearchResultsForReturn() {
		// Only populateMap calls this, so a failed fetch leaves the earlier result in place.
		Intent results = new Intent();
		results.setAction(StoreList.INTENT_SEARCH_ACTION_VALUE);
		results.putExtra(StoreList.INTENT_SEARCH_STRING, searchValue);
		results.putExtra(StoreList.INTENT_SEARCH_NEW, store);
		setResult(RESULT_OK, results);
	}

	@Override
	protected void onDestroy() {
		if (backgroundFetch != null) {
			backgroundFetch.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No routes are drawn; MapActivity requires this answer.
		return false;
	}

	/**
	 * Carries the result code and stores from the background thread to onPostExecute.
	 */
	private class Return {
		int resultCode;
		Store[] stores;
	}

	/**
	 * Result codes: 1 stores returned, -2 server returned null, -1 NetworkException (the initial
	 * value is kept), 0 authentication failure.
	 */
	private class FetchFromNetwork extends AsyncTask<String, Void, Return> {

		@Override
		protected Return doInBackground(String... searchParameter) {
			// Only the first parameter is used; onStoreSearch always passes exactly one.
			String searchTerm = searchParameter[0];
			int result = -1;
			Store[] storeResults = null;

			Location myLocation = MobileRewards.whereAmI;
			try {

				// Fetch product stores as list - by search term or by GPS
				if (curlocnSearch) {
					if (productId != null) {
						storeResults = MobileRewards.data.fetchStores(
								myLocation.getLatitude(),
								myLocation.getLongitude(), 100, productId);
					} else {
						storeResults = MobileRewards.data.fetchStores(
								myLocation.getLatitude(),
								myLocation.getLongitude(), 100, cart);
					}
				} else if (searchTerm != null && searchTerm.length() > 0) {
					if (productId != null) {
						storeResults = MobileRewards.data.fetchStores(
								searchTerm, 100, productId);
					} else {
						storeResults = MobileRewards.data.fetchStores(
								searchTerm, 100, cart);
					}
				} else {
					if (productId != null) {
						storeResults = MobileRewards.data.fetchStores(
								myLocation.getLatitude(),
								myLocation.getLongitude(), 100, productId);
					} else {
						storeResults = MobileRewards.data.fetchStores(
								myLocation.getLatitude(),
								myLocation.getLongitude(), 100, cart);
					}
				}

				if (storeResults != null) {
					result = 1;
				} else {
					result = -2;
				}
			} catch (NetworkException e) {
				if (MobileRewards.globalBuildConfig.isDeveloperMode())
					e.printStackTrace();
			} catch (AuthenticationException e) {
				result = 0;
			}
			Return passBack = new Return();
			passBack.stores = storeResults;
			passBack.resultCode = result;
			return passBack;
		}

		@Override
		protected void onPostExecute(Return passBack) {
			int result = passBack.resultCode;
			Store[] storeResults = passBack.stores;

			// A new list is made for every code, so after a failure the field is empty while the
			// map and result intent still hold the earlier stores.
			store = new ArrayList<Store>();

			boolean bFinish = false;
			switch (result) {
			case 1:
				store.clear();
				if (storeResults != null) {
					for (Store thisStore : storeResults) {
						store.add(thisStore);
					}
					// Also updates the result intent and moves the map.
					populateMap(store);

					// store map view from cart
					if (product == null) {
						Analytics.storeMapPageViewCart(searchValue).run();
					} else {
						// store map view from item detail views
						Analytics.storeMapPageViewItemDetail(searchValue,
								product, appSection, categoryHiearchy).run();
					}
				}
				break;
			case 0: {
				Toast toast = Toast.makeText(StoreMap.this,
						"Authorization error.", Toast.LENGTH_LONG);
				toast.show();
				// Auth and network errors close the activity; "no results" (-2) keeps it open for
				// another search.
				bFinish = true;
				break;
			}
			case -1: {
				Toast toast = Toast
						.makeText(
								StoreMap.this,
								"The network is not available at this time.  Please re-try your request at a later time.",
								Toast.LENGTH_LONG);
				toast.show();
				bFinish = true;
				break;
			}
			case -2: {
				Toast toast = Toast.makeText(StoreMap.this,
						"No results found. Try a different location",
						Toast.LENGTH_LONG);
				toast.show();
				break;
			}
			default: {
				Toast toast = Toast
						.makeText(StoreMap.this,
								"Program error. Contact support",
								Toast.LENGTH_LONG);
				toast.show();
			}
			}

			// Runs for every code, so the progress bar never stays up and the next search starts
			// without the GPS flag.
			progress.setVisibility(ProgressBar.GONE);
			curlocnSearch = false; // Clear the background search flag
			if (bFinish) {
				finish();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////
	// onStoreSearch - starts a store search from the search button or the
	// enter key.
	// //////////////////////////////////////////////////////////////////
	private void onStoreSearch(View view) {
		// Removes old pins before the fetch so stale results are not shown while loading.
		mapOverlays.clear();
		itemizedoverlay.clearOverlayes();
		mapView.invalidate();

		progress.setVisibility(ProgressBar.VISIBLE);

		// For a GPS search this is the empty string set in onGPSSearch.
		searchValue = searchEditText.getText().toString();

		// Perform network call to collect store data.
		backgroundFetch = new FetchFromNetwork();
		// Kept in the field so onDestroy can cancel it; with cancel(true) AsyncTask skips
		// onPostExecute, which would otherwise touch a destroyed activity.
		backgroundFetch.execute(new String[] { searchValue });

		// Close the keyboard when the button is clicked
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard the search field opened, whether the search came from a button or the
		// Enter key.
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	// //////////////////////////////////////////////////////////////////
	// Handle new requests to this activity.
	// //////////////////////////////////////////////////////////////////
	@Override
	public void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent() calls see it.
		setIntent(intent);
		handleIntent(intent);
	}

	// //////////////////////////////////////////////////////////////////
	// Get the actions from the intent to perform the activity
	// //////////////////////////////////////////////////////////////////
	private void handleIntent(Intent intent) {
		// Only this action loads stores; any other intent leaves the map as it is.
		if (StoreDetail.INTENT_VIEW_ACTION.equals(intent.getAction())) {
			store = (ArrayList<Store>) intent
					.getSerializableExtra(StoreDetail.INTENT_STORE_RECORD);
			productId = (String) intent.getSerializableExtra(INTENT_STORE_PRODID);
			searchValue = intent
					.getStringExtra(StoreList.INTENT_SEARCH_STRING);

			product = (Product) (intent
					.getSerializableExtra(INTENT_PARAM_PRODUCT_KEY));
			appSection = intent.getStringExtra(INTENT_PARAM_APP_SECTION);
			categoryHiearchy = intent
					.getStringArrayExtra(INTENT_PARAM_CATEGORY_HISTORY);

			searchInput.setText(searchValue);
			mapOverlays.clear();
			itemizedoverlay.clearOverlayes();
			mapView.invalidate();
			populateMap(store);
		}
	}

	// //////////////////////////////////////////////////////////////////
	// Put the stores on the map. It may be just one store or a list of
	// stores
	// //////////////////////////////////////////////////////////////////
	private void populateMap(ArrayList<Store> theStore) {
		// Each store's coordinates are strings in degrees, scaled to microdegrees: "40.7128"
		// becomes 40712800.
		ArrayList<GeoPoint> pointList = new ArrayList<GeoPoint>(theStore.size());

		// Go through and put each store on the map.
		for (Store storeRecord : theStore) {

			GeoPoint p = new GeoPoint((int) (Double.parseDouble(storeRecord
					.getLatitude()) * 1E6), (int) (Double.parseDouble(storeRecord
					.getLongitude()) * 1E6));
			pointList.add(p);

			// Attach the store to the Map with a pin/icon
			OverlayItem overlayitem = new OverlayItem(p, storeRecord.storeName,
					storeRecord.getAddressDisplay().toString());
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
		}
		// Hands the whole list to the overlay after all pins are added.
		itemizedoverlay.addStoreList(theStore);

		setZoomAndMoveMap(pointList);

		// Every redraw records the displayed stores as the activity result.
		storeLastSearchResultsForReturn();
	}

	// //////////////////////////////////////////////////////////////////
	// Move and zoom the map to show the center and all the points in the list
	// passed in.
	// //////////////////////////////////////////////////////////////////
	private void setZoomAndMoveMap(ArrayList<GeoPoint> pointList) {
		// Builds a bounding box. For points at latitudes 40000000 and 41000000 the span is 1000000
		// and the centre 40500000. With an empty list the int arithmetic wraps, giving a span of 1
		// and a centre of 0,0.
		int minLatitude = Integer.MAX_VALUE;
		int maxLatitude = Integer.MIN_VALUE;
		int minLongitude = Integer.MAX_VALUE;
		int maxLongitude = Integer.MIN_VALUE;

		// Find the boundaries of the locations provided
		for (GeoPoint item : pointList) {

			int lat = item.getLatitudeE6();
			int lon = item.getLongitudeE6();

			maxLatitude = Math.max(lat, maxLatitude);
			minLatitude = Math.min(lat, minLatitude);
			maxLongitude = Math.max(lon, maxLongitude);
			minLongitude = Math.min(lon, minLongitude);
		}

		// Zoom so all points will be in view
		mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude),
				Math.abs(maxLongitude - minLongitude));

		// Center the map in a sensible location.
		mapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2,
				(maxLongitude + minLongitude) / 2));
	}

	/**
	 * Holds one inflated popup view that is attached to the MapView at a geo point and detached
	 * again; isVisible tracks whether it is attached.
	 */
	public class PopupPanel {
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			ViewGroup parent = (ViewGroup) mapView.getParent();
			// The parent is passed for layout parameters only; false keeps the view detached until
			// show.
			popup = getLayoutInflater().inflate(layout, parent, false);
		}

		public View getView() {
			return (popup);
		}

		public void show(GeoPoint p) {
			// A view that already has a parent cannot be added again, so any earlier placement is
			// removed first.
			hide();

			// Anchored at the pin's point with bottom-centre gravity and moved up by the pin
			// height, so the popup sits just above the pin.
			MapView.LayoutParams mapParams = new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, p, 0,
					-storePin.getIntrinsicHeight(), Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL);

			// MODE_MAP ties the view to map coordinates, so it moves with the map when panned.
			mapParams.mode = MapView.LayoutParams.MODE_MAP;

			mapView.addView(popup, mapParams);
			isVisible = true;
		}

		public void hide() {
			if (isVisible) {
				isVisible = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}
		}
	}
}
