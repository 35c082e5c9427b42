/*
 * Shows a list of stores near a typed zip code or the device's location. The list is either for
 * one product, when product_id is set, or for the whole current cart. onCreate wires the list and
 * buttons, then restores state from the saved bundle or reads the launching intent. If no stores
 * are held yet, it searches the user's five-digit zip. onLoad runs FetchFromNetwork, whose
 * onPostExecute fills the shared stores list and calls refreshDisplay to set headings and adapter
 * availability. The map screen, started for a result, can hand back a new search string and store
 * list that replace the adapter.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.CartProductListAdapter;
import com.b2s.mobile.android.rewards.adapter.StoreListAdapter;
import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Store;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.util.DataUtil;

import java.util.ArrayList;
import java.util.List;

public class StoreList extends AuthenticatedActivity {

	/**
	 * Appended to the cart-mode subheading sentence in setHeadings.
	 */
	private final static String PERIOD = ".";
	public final static String INTENT_PARAM_PRODUCT_ID = "product_id";
	public final static String INTENT_PARAM_PRODUCT_KEY = "com.b2c.mobile.android.rewards.model.Product";
	private final static String INTENT_PARAM_APP_SECTION = "appSection";
	private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";
	/**
	 * String.valueOf on a Class gives "class " plus the full class name, so these action and extra
	 * keys carry that prefix.
	 */
	public static final String INTENT_SEARCH_ACTION_VALUE = String.valueOf(StoreList.class) + ".map_search";
	public static final String INTENT_SEARCH_NEW = String.valueOf(StoreList.class) + ".search";
	public static final String INTENT_SEARCH_STRING = String.valueOf(StoreList.class) + ".search_string";
	public static final String INTENT_ORDER_DELIVERY_PRODUCT = String.valueOf(StoreList.class) + ".orderDeliverySelect";
	/**
	 * Request code for the map screen; onActivityResult acts only on this code.
	 */
	public static final int INTENT_SEARCH_ACTION = 2000;
	/**
	 * Backing list for storeListAdapter; onLoad and onPostExecute clear and refill this same
	 * instance so the adapter sees the changes.
	 */
	private List<Store> stores = null;
	private StoreListAdapter storeListAdapter = null;
	private ListView list = null;
	/**
	 * An empty value makes FetchFromNetwork search by coordinates instead of by text.
	 */
	private String searchValue = "";
	private EditText searchEditText = null;
	private TextView subHeading = null;
	private TextView header = null;
	/**
	 * Captured once when the activity is constructed; the cart list in onCreate reads
	 * MobileRewards.currentCart directly instead.
	 */
	private Cart cart = MobileRewards.currentCart;
	private String product_id;
	private Product product;
	private String appSection = null;
	private String[] categoryHiearchy;
	/**
	 * Saved-state keys are built from ItemDetail's class name, not StoreList's.
	 */
	private static final String SAVED_APP_SECTION = String.valueOf(ItemDetail.class) + ".appSection";
	private static final String SAVED_CATEGORY_HEIRACHY = String.valueOf(ItemDetail.class) + ".categoryHeirarchy";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When the activity is already finishing after super.onCreate, no views are set up at all.
		if (!isFinishing()) {
			setContentView(R.layout.store_list);
	
			list = (ListView) findViewById(android.R.id.list);
			list.setEmptyView(findViewById(android.R.id.empty));
			searchEditText = (EditText) findViewById(R.id.store_search_input);
	
			stores = new ArrayList<Store>();
			storeListAdapter = new StoreListAdapter(this, R.layout.store_row, stores);
			list.setAdapter(storeListAdapter);
	
			header = (TextView) findViewById(R.id.screen_title);
			subHeading = (TextView) findViewById(R.id.featured_items_text);
	
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long position) {
					// i is the row index into stores.
					onStoreDetail(i);
				}
			});
			View mapButton = findViewById(R.id.store_map_button);
			// The map, search and GPS buttons are looked up with null checks, so a layout without
			// them still works.
			if (mapButton != null) {
				mapButton.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View view) {
						onMap();
					}
				});
			}
			View searchButton = findViewById(R.id.store_search_button);
			if (searchButton != null) {
				searchButton.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View view) {
						onStoreSearch(view);
					}
				});
	
			}
			View searchGPSButton = findViewById(R.id.store_search_gps_button);
			if (searchGPSButton != null) {
				searchGPSButton.setOnClickListener(new View.OnClickListener() {
	
					public void onClick(View view) {
						onStoreGPSSearch(view);
					}
				});
	
			}
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						onStoreSearch(v);
						handled = true;
					}
					return handled;
				}
			});
			searchEditText.setOnKeyListener(new View.OnKeyListener() {
	
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					// Only the key-down half of Enter triggers a search, so one press does not
					// search twice.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						onStoreSearch(v);
						handled = true;
					}
					return handled;
				}
			});
			if (savedInstanceState != null) {
				searchValue = savedInstanceState.getString("searchValue");
				product = (Product)savedInstanceState.getSerializable("product");
				appSection = savedInstanceState.getString(SAVED_APP_SECTION);
				categoryHiearchy = savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);
				product_id = savedInstanceState.getString("product_id");
	
				// Restored stores are added to the existing list rather than assigned, so the
				// adapter built above stays bound to the list.
				stores.addAll((ArrayList<Store>) savedInstanceState.getSerializable("stores"));
				refreshDisplay();
			} else {
				// On a fresh start the product and navigation fields come from the intent extras.
				handleIntent(getIntent());
			}
			// Product mode shows the compact product header and hides the subheading; cart mode
			// instead shows the cart's products, without ticks.
			if (product != null) {
				View tinyHeaderBar = findViewById(R.id.tiny_header_bar);
				tinyHeaderBar.setVisibility(View.VISIBLE);
				populateProductHeader(product);
				if(subHeading != null) {
					subHeading.setVisibility(View.GONE);
				}
			} else {
				ListView cartList = (ListView) findViewById(R.id.featured_list);
				if(cartList != null) {
					cartList.setVisibility(View.VISIBLE);
					CartProductListAdapter cartAdapter = new CartProductListAdapter(this,
						R.layout.product_row,
						new ArrayList<Product>(MobileRewards.currentCart.values()), null);
					cartAdapter.setShowTick(false);
					cartList.setAdapter(cartAdapter);
				}
			}
			// With no stores held, this replaces any restored searchValue with the user's zip and
			// starts a fetch.
			if (stores.size() < 1) {
				searchValue = MobileRewards.currentUser.getZipFive();
				onLoad();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			if (product == null) {
				queueAnalyticsOnlyAfterFirst(Analytics.storeListPageViewCart(searchValue));
			} else {
				queueAnalyticsOnlyAfterFirst(Analytics.storeListPageViewItemDetail(searchValue, 
						product, appSection, categoryHiearchy));
			}
		}
	}

	public void onStoreSelected(View view) {
		// The button sits two levels below the row view whose tag holds the ViewHolder with the
		// row's Store.
		ViewGroup parent = (ViewGroup) view.getParent().getParent();
		StoreListAdapter.ViewHolder holder = (StoreListAdapter.ViewHolder) parent.getTag();
		Store s = holder.thisStore;
		Button selectedButton = (Button) view;

		// A button labelled "Select" returns the store to the caller with RESULT_OK and closes;
		// any other label opens the availability view.
		if (selectedButton.getText().equals("Select")) {

			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			resultIntent.putExtra("STORE", holder.thisStore);

			finish();
		} else {
			// view store availability
			List<String> cartList = new ArrayList<String>(cart.keySet());
			boolean notAvail = false;
			notAvail = !s.isAvailable(cartList);
			if (notAvail) {
				// Each cart product flagged availableInStore is cloned, and the clone's flag is
				// reset to this store's stock, so cart products stay unchanged. Nothing opens when
				// the store has every cart item.
				ArrayList<Product> availList = new ArrayList<Product>(cart.values().size());
				for (Product prod : cart.values()) {
					if(prod.availableInStore) {
						Product copyOfProduct = prod.clone();
						copyOfProduct.availableInStore = s.isAvailable(prod.productId);
						availList.add(copyOfProduct);
					}
				}
				Intent open = new Intent(this, StoreAvailability.class);
				open.setAction(StoreAvailability.INTENT_VIEW_ACTION);
				open.putExtra(StoreAvailability.INTENT_STORE_RECORD, availList);
				startActivity(open);
			}
		}
	}

	protected void onStoreSearch(View view) {
		// Hide the keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		searchValue = searchEditText.getText().toString();
		// Only the input's length is checked: "1234" shows the invalid message in the header and
		// no fetch runs, while any five characters are searched.
		if (searchValue.length() != 5) {
			header.setText("The zipcode is invalid");
		} else
			onLoad();
	}

	private void showNoGPSDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setTitle(R.string.dialog_location_error_title);
		builder = builder.setMessage(R.string.dialog_location_error_text)
				.setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		builder.show();
	}

	protected void onStoreGPSSearch(View view) {
		// Hide the keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// A location of exactly 0.0, 0.0 is treated as having no fix.
		if ((MobileRewards.whereAmI.getLatitude() == 0.0) && (MobileRewards.whereAmI.getLongitude() == 0.0)) {
			showNoGPSDialog();
		} else {
			// Clearing both the field and searchValue makes the fetch search by coordinates.
			searchEditText.setText("");
			searchValue = "";
			onLoad();
		}
	}

	/**
	 * passes all stores in storeList currently displayed to StoreMap
	 * for map display.
	 */
	protected void onMap() {
		// Any exception while building or starting the map intent shows a toast and disables the
		// map button.
		try {
			Intent open = new Intent(this, StoreMap.class);
			open.setAction(StoreDetail.INTENT_VIEW_ACTION);
			// The cast holds because stores is always assigned an ArrayList, in onCreate or from
			// the map's result.
			open.putExtra(StoreDetail.INTENT_STORE_RECORD, (ArrayList<Store>) stores);
			open.putExtra(StoreMap.INTENT_STORE_PRODID, product_id);
			open.putExtra(INTENT_SEARCH_STRING, searchValue);
			open.putExtra(StoreList.INTENT_PARAM_PRODUCT_KEY, product);
			open.putExtra(INTENT_PARAM_APP_SECTION, appSection);
			open.putExtra(INTENT_PARAM_CATEGORY_HISTORY, categoryHiearchy);
			startActivityForResult(open, INTENT_SEARCH_ACTION);
		} catch (Exception e) {
			Toast toast = Toast.makeText(this,
					"Maps are not supported by your phone.", Toast.LENGTH_LONG);
			toast.show();
			Button button = (Button) findViewById(R.id.store_map_button);
			button.setEnabled(false);
		}
	}

	/**
	 * handles individual store selections and launch StoreDetail activity.
	 */
	protected void onStoreDetail(int i) {
		Intent open = new Intent(this, StoreDetail.class);
		open.setAction(StoreDetail.INTENT_VIEW_ACTION);
		open.putExtra(StoreDetail.INTENT_STORE_RECORD, stores.get(i));
		open.putExtra(StoreList.INTENT_PARAM_PRODUCT_KEY, product);
		open.putExtra(INTENT_PARAM_APP_SECTION, appSection);
		open.putExtra(INTENT_PARAM_CATEGORY_HISTORY, categoryHiearchy);
		startActivity(open);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, such as the action check in refreshDisplay, see
		// this intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Without extras, the product and navigation fields keep their values; no reload happens here.
	 */
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			product_id = extras.getString(INTENT_PARAM_PRODUCT_ID);
			product = (Product)extras.getSerializable(INTENT_PARAM_PRODUCT_KEY);
			appSection = extras.getString(INTENT_PARAM_APP_SECTION);
			categoryHiearchy = extras.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
		}		
	}

	public void onLoad() {
		// The list is emptied on screen before the fetch starts, and the task is registered with
		// the base activity before it runs.
		stores.clear();
		storeListAdapter.notifyDataSetChanged();
		FetchFromNetwork backgroundFetch = new FetchFromNetwork();
		watchAsyncTask(backgroundFetch);
		backgroundFetch.execute(new String[] { searchValue });
	}

	/**
	 * cartMode means no single product_id. A null location shows "no results" in the subheading
	 * only. Otherwise the header reads "stores near" plus the location, and in cart mode the
	 * subheading depends on cart size.
	 */
	private void setHeadings(String location) {
		boolean cartMode;
		if (product_id == null) {
			cartMode = true;
		} else {
			cartMode = false;
		}
		if (location == null) {
			if (subHeading != null) {
				subHeading.setText(R.string.no_results_found);
			}
			return;
		} else {
			if (cartMode) {
				String message = getString(R.string.displaying_stores_near)
						+ location;
				if (subHeading != null) {
					subHeading.setText(message + PERIOD);
				}
			}

			String message = getString(R.string.stores_near) + location;
			header.setText(message);

			if (cartMode) {
				// For example, a cart of 3 gives the stores-with-all text, the number 3 as words
				// and the of-your-items text; sizes 0 and 3 or more both take this branch.
				int cartSize = MobileRewards.currentCart.size();

				if (cartSize == 1) {
					if (subHeading != null) {
						subHeading
								.setText(R.string.stores_with_your_item);
					}
					return;
				} else if (cartSize == 2) {
					if (subHeading != null) {
						subHeading
								.setText(R.string.store_with_both_of_your_items);
					}
					return;
				} else {
					if (subHeading != null) {
						String subMessage = getString(R.string.stores_with_all)
								+ DataUtil.getTextFromNumber(cartSize, this)
								+ getString(R.string.of_your_items_);
						subHeading.setText(subMessage);
					}
				}

			} else {
				if (subHeading != null) {
					subHeading.setVisibility(View.GONE);
				}
			}
		}
	}

	private void refreshDisplay() {

		// A value of three or more characters, such as "10001", is shown as the place. Shorter
		// ones, including the empty GPS search, show "your current location". An empty result then
		// replaces the headings with the no-results text.
		if (searchValue != null) {
			if (searchValue.length() >= 3) {
				setHeadings(searchValue);

				if (stores.size() < 1) {
					setHeadings(null);
				}
			} else {
				setHeadings("your current location");
			}
		}

		// The adapter's product filter is always set, possibly to null; cart availability uses
		// only physical product ids.
		storeListAdapter.setProductAvailability(product_id);
		if (INTENT_ORDER_DELIVERY_PRODUCT.equals(getIntent().getAction())) {
			storeListAdapter.setProductAvailabilityOrder(true);
		}
		if (product_id == null) {
			storeListAdapter.setCartAvailability(cart.physicalProductIds());
		}
		storeListAdapter.notifyDataSetChanged();

		// With no stores, the header shows no results and the empty view is hidden, so only the
		// header message remains.
		if (stores.size() < 1) {
			if (header != null) {
				header.setText(R.string.no_results_found);
			}
			list.getEmptyView().setVisibility(View.GONE);
		}
	}

	/**
	 * called after the StoreMap activity is finished. updates stores based on
	 * search results. redisplays the StoreList activity
	 */
	@Override
	protected void
	onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the map screen is handled; other results leave the list as
		// it was.
		if ((requestCode == INTENT_SEARCH_ACTION) && (resultCode == RESULT_OK)) {
			searchValue = data.getStringExtra(INTENT_SEARCH_STRING);

			try {
				stores.clear();
				// The list object is replaced by the map's list, so a new adapter is bound to it.
				stores = (ArrayList<Store>) data.getSerializableExtra(INTENT_SEARCH_NEW);
				storeListAdapter = new StoreListAdapter(this, R.layout.store_row,
						stores);
				list.setAdapter(storeListAdapter);

				// An empty list from the map triggers a fresh fetch using the returned
				// searchValue.
				if (stores.isEmpty()) {
					onLoad();
				} else {
					refreshDisplay();
				}

				// The search field is updated only when the user had typed something in it.
				if (searchEditText.getText().toString().length() > 0) {
					searchEditText.setText(searchValue);
				}
			} catch (Exception e) {
				Toast toast = Toast.makeText(this,
						"Program error. Contact support.",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match the restore calls in onCreate; INTENT_PARAM_PRODUCT_ID equals the literal
		// "product_id" used there.
		outState.putString("searchValue", searchValue);
		outState.putSerializable("stores", (ArrayList) stores);
		outState.putSerializable("product", product);
		outState.putString(INTENT_PARAM_PRODUCT_ID, product_id);
		outState.putStringArray(SAVED_CATEGORY_HEIRACHY, categoryHiearchy);
		outState.putString(SAVED_APP_SECTION, appSection);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Background store search whose result code is 1 on success, 0 on an authentication failure
	 * and -1 on a network failure.
	 */
	private class FetchFromNetwork extends AsyncTask<String, Void, Return> {

		@Override
		protected Return doInBackground(String... searchTerm) {
			String search = searchTerm[0];
			int result = -1;
			Store[] storeResults = null;
			try {
				// A non-empty search term searches by text, otherwise by the stored coordinates;
				// product_id chooses a single-product or whole-cart search.
				if ((search != null) && (search.length() > 0)) {
					if (product_id != null) {
						storeResults = MobileRewards.data.fetchStores(search, 100, product_id);
					} else {
						storeResults = MobileRewards.data.fetchStores(search, 100, cart);
					}
				} else {
					if (product_id != null) {
						storeResults = MobileRewards.data.fetchStores(MobileRewards.whereAmI.getLatitude(),
								MobileRewards.whereAmI.getLongitude(), 100, product_id);
					} else {
						storeResults = MobileRewards.data.fetchStores(MobileRewards.whereAmI.getLatitude(),
								MobileRewards.whereAmI.getLongitude(), 100, cart);
					}
				}
				// Reached only when no exception was thrown, even when the returned array is null.
				result = 1;
			} catch (NetworkException e) {
				if(MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			} catch (AuthenticationException e) {
				result = 0; // This will not print results and does log off
							// message
			}

			Return passBack = new Return();
			passBack.stores = storeResults;
			passBack.resultCode = result;
			return passBack;
		}

		@Override
		protected void onPostExecute(Return passBack) {
			// Runs on the UI thread, so touching stores and views is done here rather than in
			// doInBackground.
			int result = passBack.resultCode;
			Store[] storeResults = passBack.stores;

			if (result == 1) {
				stores.clear();
				// A null array leaves the list empty, and refreshDisplay then shows the no-results
				// state.
				if(storeResults != null) {
					for (int i = 0; i < storeResults.length; i++) {
						stores.add(storeResults[i]);
					}
				}
				refreshDisplay();
				if (product == null) {
					queueAnalyticsFirst(Analytics.storeListPageViewCart(searchValue));
				} else {
					queueAnalyticsFirst(Analytics.storeListPageViewItemDetail(searchValue, 
							product, appSection, categoryHiearchy));
				}
			}

			if (result == 0) {
				onAuthenitcationError();
			}

			// A network failure shows the notice and closes this screen.
			if (result == -1) {
				networkErrorNotice();
				finish();
			}

		}

	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Carries the fetched stores and result code from doInBackground to onPostExecute.
	 */
	private class Return {

		int resultCode;
		Store[] stores;
	}
}
