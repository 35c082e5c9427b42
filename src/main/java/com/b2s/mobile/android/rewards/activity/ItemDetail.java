/*
 * Shows one reward product's details and lets the user put the chosen variant in the shared cart.
 * onCreate reads the product id and context from intent extras, or from saved state, which takes
 * precedence. If no product was restored it fetches one on a background task, and
 * processNetworkResult acts on the returned status. refreshDisplay rebuilds every view from
 * product.getSelectedSubProduct(); the variation spinners change that sub-product and re-render.
 * The cart toggle stores the selected sub-product in MobileRewards.currentCart with a quantity
 * typed into a field limited to 1 to 200, and the button handlers pass the product on to detail
 * screens.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.CartToggleButton;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.util.DataUtil;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class presents the product Details to the user
 * 
 * 
 */
public final class ItemDetail extends AuthenticatedActivity {
	/**
	 * Key for the serialized Product in saved instance state; productId and parentId are saved
	 * under the intent extra keys below.
	 */
	private static final String PRODUCT = "product";
	private static final String BLANK = "";
	private static final String SPACE = " "; 
	
	/**
	 * Extra names shared by launchItemDetail, onCreate and the intents sent to the feature,
	 * attribute, gallery, description and store screens, so all of them read the same keys.
	 */
	private static final String INTENT_PARAM_PRODUCT_ID = "product_id";
	private static final String INTENT_PARAM_PARENT_ID = "parentId";
	private static final String INTENT_PARAM_APP_SECTION = "appSection";
	private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";

	/**
	 * Formats prices as whole numbers with the default locale's digit grouping, so 12500 can show
	 * as 12,500 in an English locale.
	 */
	private static final NumberFormat nf = NumberFormat
			.getIntegerInstance();
	
	/**
	 * Prefixed with String.valueOf of the class, which gives "class " plus the full class name, so
	 * these saved-state keys cannot clash with the plain extra names.
	 */
	private static final String SAVED_APP_SECTION = String.valueOf(ItemDetail.class) + "." + INTENT_PARAM_APP_SECTION;
	private static final String SAVED_CATEGORY_HEIRACHY = String.valueOf(ItemDetail.class) + ".categoryHeirarchy";
	/**
	 * Extra name under which the whole Product is handed to the screens opened from here, so they
	 * do not need to fetch it again.
	 */
	private static final String PRODUCT_KEY = "com.b2c.mobile.android.rewards.model.Product";

	
	/**
	 * Carries the product id into FetchFromNetworkProductDetail.execute, which takes its arguments
	 * as an array of this type.
	 */
	private class ProductInfoParams {
		private String productId;

		public ProductInfoParams(String productId) {
			super();
			this.productId = productId;
		}

	}

	private EditText cartQty;
	private TextView qtyText;
	private View qtyView;

	/**
	 * Button that lets user buy product
	 */
	private CartToggleButton cartToggleButton;
	/**
	 * Section the screen was opened from, passed to every analytics call; the value "scan" also
	 * logs a failed scan when the product is not found.
	 */
	private String appSection = null;

	/**
	 * Parent product for this screen; null until the fetch finishes or saved state restores it.
	 * The background fetch assigns it from the worker thread.
	 */
	private Product product;
	private String productId;
	/**
	 * Only used as a gate: a default variation is preselected only when a parent id was supplied.
	 */
	private String parentId;
	/**
	 * Carried through unchanged to analytics and to the intents of the screens opened from here.
	 */
	private String[] categoryHiearchy;

	/**
	 * setupVariations appends new rows to the section on every call, and refreshDisplay runs on
	 * each resume and each selection, so this flag keeps the spinners from being added twice.
	 */
	private boolean variationsSetUp = false; // only do this once

	/**
	 * Convenience overloads pass null for whichever of parentId and category history they omit.
	 */
	public static Intent launchItemDetail(Context context, String productId, String parentId, String appSection) {
		return launchItemDetail(context, productId, parentId, appSection, null);
	}
	
	public static Intent launchItemDetail(Context context, String productId, String appSection) {
		return launchItemDetail(context, productId, null, appSection, null);
	}
	
	public static Intent launchItemDetail(Context context, String productId, String appSection, String[] categoryHeirachy) {
		return launchItemDetail(context, productId, null, appSection, categoryHeirachy);
	}

	/**
	 * Every extra is put even when null, so onCreate reads nulls back rather than missing keys.
	 */
	public static Intent launchItemDetail(Context context, String productId, String parentId, String appSection, String[] categoryHeirachy) {
		Intent startUp = new Intent(context, ItemDetail.class);
		startUp.putExtra( INTENT_PARAM_PRODUCT_ID, productId );
		startUp.putExtra( INTENT_PARAM_PARENT_ID, parentId );
		startUp.putExtra( INTENT_PARAM_APP_SECTION, appSection );
		startUp.putExtra( INTENT_PARAM_CATEGORY_HISTORY, categoryHeirachy );
		return startUp;
	}

	/**
	 * Called when the activity is first created.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing once super.onCreate has run, nothing is read or
		// inflated.
		if (isFinishing()) {
			return;
		}

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			productId = bundle.getString(INTENT_PARAM_PRODUCT_ID);
			parentId = bundle.getString(INTENT_PARAM_PARENT_ID);
			appSection = bundle.getString(INTENT_PARAM_APP_SECTION);
			categoryHiearchy = bundle.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
		}

		// if the activity is re-launching from a saved bundle, it takes precedence
		if (savedInstanceState != null) {
			productId     = savedInstanceState.getString(INTENT_PARAM_PRODUCT_ID);
			parentId      = savedInstanceState.getString(INTENT_PARAM_PARENT_ID);
			// A restored product means onCreate skips the network fetch and refreshes straight
			// away.
			product       = (Product) savedInstanceState.getSerializable(PRODUCT);
			appSection = savedInstanceState.getString(SAVED_APP_SECTION);
			categoryHiearchy = savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);
		}

		// The layout must be set before any findViewById call below, or each lookup returns null.
		setContentView(R.layout.product_detail);
		populateUtilityBar();

		this.cartToggleButton = (CartToggleButton) findViewById(R.id.cart_action_button);
		this.cartQty = (EditText) findViewById(R.id.product_quantity);

		if (this.cartQty != null) {
			this.cartQty.addTextChangedListener(new QtyTextWatcher());
			this.cartQty.setOnEditorActionListener(new QtyEditorAction());
			// Typed values outside 1 to 200 are rejected keystroke by keystroke by
			// InputFilterMinMax.
			this.cartQty.setFilters(new InputFilter[] { new InputFilterMinMax(1, 200)} );
		}
		this.qtyText = (TextView) findViewById(R.id.qty_label);
		this.qtyView = findViewById(R.id.quantity_container);
		// Kept hidden until refreshDisplay knows whether the item is already in the cart.
		this.qtyView.setVisibility(View.GONE);

		configureActionBar(ActionBarType.NORMAL);

		// With no product yet, the details area is swapped for the progress view and the fetch
		// runs; its onPostExecute calls processNetworkResult, which refreshes the display on
		// success.
		if (this.product == null) {

			ProductInfoParams params = new ProductInfoParams(this.productId);
			setDetailProgressBar(true);
			FetchFromNetworkProductDetail networkFetch = new FetchFromNetworkProductDetail();
			watchAsyncTask(networkFetch.execute(params));

		} else {
			refreshDisplay();
		}
	}

	/**
	 * State 1 means the click adds: the selected sub-product, holding the typed quantity, is
	 * stored in the cart under its own productId, replacing any entry with that id, and the button
	 * moves to state 2. State 2 means the click removes that entry and resets the quantity field
	 * to 1. Any other state does nothing.
	 */
	public void onCartAction(View view) {
		// add items to cart
		switch (cartToggleButton.getState()) {
		
			case 1:
				// The quantity lives on the sub-product object itself, and that same object is
				// what goes into the cart map.
				product.getSelectedSubProduct().quantity = getQuantity();
				MobileRewards.currentCart.put(product.getSelectedSubProduct().productId, product.getSelectedSubProduct());
				cartToggleButton.setState(2);
	
				// Status 2 swaps the editable field for a read-only label, so the stored quantity
				// cannot be edited while in the cart.
				setQuanitityStatus( product.getSelectedSubProduct().quantity, 2);
	
				queueAnalytics( Analytics.trackProductAddToCart( product, appSection, this.categoryHiearchy ) );
	
				break;

			case 2:
				// remove items from cart and update cart button
				MobileRewards.currentCart.remove(product.getSelectedSubProduct().productId);
				cartToggleButton.setState(1);
	
				setQuanitityStatus(1, 1);
	
				queueAnalytics(Analytics.trackProductRemoveFromCart( product, appSection ) );
	
				break;

			default:
				break;

		}
	}

	/**
	 * Opens the features screen with the product id, the full product, the app section and the
	 * category history; onAttributes, onGallery and onDescription build the same intent for their
	 * own screens.
	 */
	public void onFeatures(View view) {
		Intent itemDetailIntent = new Intent(getBaseContext(), Features.class);
		itemDetailIntent.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		itemDetailIntent.putExtra(PRODUCT_KEY, product);
		itemDetailIntent.putExtra( INTENT_PARAM_APP_SECTION, this.appSection);
		itemDetailIntent.putExtra( INTENT_PARAM_CATEGORY_HISTORY, this.categoryHiearchy);
		startActivity(itemDetailIntent);
	}

	public void onAttributes(View view) {
		Intent itemDetailIntent = new Intent(getBaseContext(), Attributes.class);
		itemDetailIntent.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		itemDetailIntent.putExtra(PRODUCT_KEY, product);
		itemDetailIntent.putExtra( INTENT_PARAM_APP_SECTION, this.appSection);
		itemDetailIntent.putExtra( INTENT_PARAM_CATEGORY_HISTORY, this.categoryHiearchy);
		startActivity(itemDetailIntent);
	}

	public void onGallery(View view) {
		Intent itemDetailIntent = new Intent(getBaseContext(), ImageGallery.class);
		itemDetailIntent.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		itemDetailIntent.putExtra(PRODUCT_KEY, product);
		itemDetailIntent.putExtra( INTENT_PARAM_APP_SECTION, this.appSection);
		itemDetailIntent.putExtra( INTENT_PARAM_CATEGORY_HISTORY, this.categoryHiearchy);
		startActivity(itemDetailIntent);

	}

	/**
	 * Unlike the other screens, the reviews screen gets only the product id and the product,
	 * without section or category history.
	 */
	public void onReviews(View view) {
		Intent itemDetailIntent = new Intent(getBaseContext(), Reviews.class);
		itemDetailIntent.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		itemDetailIntent.putExtra(PRODUCT_KEY, product);
		startActivity(itemDetailIntent);
	}

	public void onStoreAvailability(View view) {
		// Logs the store-availability request before the store list screen is opened.
		this.queueAnalytics(Analytics.trackProductStoreAvailability(product, this.appSection, this.categoryHiearchy, this.productId));

		Intent openThis = new Intent(this, StoreList.class);
		openThis.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		openThis.putExtra(PRODUCT_KEY, product);
		openThis.putExtra( INTENT_PARAM_APP_SECTION, this.appSection);
		openThis.putExtra( INTENT_PARAM_CATEGORY_HISTORY, this.categoryHiearchy);
		
		startActivity(openThis);
	}

	public void onDescription(View view) {
		Intent itemDetailIntent = new Intent(getBaseContext(), ItemDescription.class);
		itemDetailIntent.putExtra(INTENT_PARAM_PRODUCT_ID, product.productId);
		itemDetailIntent.putExtra(PRODUCT_KEY, product);
		itemDetailIntent.putExtra( INTENT_PARAM_APP_SECTION, this.appSection);
		itemDetailIntent.putExtra( INTENT_PARAM_CATEGORY_HISTORY, this.categoryHiearchy);
		startActivity(itemDetailIntent);
	}

	/**
	 * On resume the display is rebuilt so cart state changed on other screens shows here.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}

		// if the product is already loaded, refresh. Otherwise the network fetch will
		// do this
		if (this.product != null) {
			refreshDisplay();
		}

		// Runs even when the product is still loading and so still null; the first tracking call
		// is queued by processNetworkResult through queueAnalyticsFirst after a successful fetch.
		this.queueAnalyticsOnlyAfterFirst( Analytics.trackProduct(this.product, this.appSection, this.categoryHiearchy, this.productId));

	}

	/**
	 * Looks up the selected sub-product's id in the cart. If it is there, the button goes to state
	 * 2 and the label shows the stored quantity, for example 3; otherwise the button goes to state
	 * 1 and the field is reset to 1.
	 */
	private void ifItemInCartUpdateCartButton() {
		String lookupProductId = null;

		if (this.product != null) {
			lookupProductId = product.getSelectedSubProduct().productId;
		}
		// if the product is in the cart make the button indicate this
		if (MobileRewards.currentCart.containsKey(lookupProductId)) {
			cartToggleButton.setState(2);
			
			int qty = MobileRewards.currentCart.get(lookupProductId).quantity;
			setQuanitityStatus( qty, 2);

			qtyText.setVisibility(View.VISIBLE);
		} else {
			cartToggleButton.setState(1);
			setQuanitityStatus( 1, 1);
		}
	}

	/**
	 * Saving the serialized product lets a recreated activity redraw without fetching again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(PRODUCT, product);
		outState.putString(INTENT_PARAM_PRODUCT_ID, this.productId);
		outState.putString(INTENT_PARAM_PARENT_ID, this.parentId);
		outState.putStringArray( SAVED_CATEGORY_HEIRACHY, this.categoryHiearchy);
		outState.putString( SAVED_APP_SECTION, this.appSection);
	}

	/**
	 * Fetches the product off the UI thread and returns a status code; onPostExecute then hands
	 * that code to processNetworkResult on the UI thread.
	 */
	private class FetchFromNetworkProductDetail extends
			AsyncTask<ProductInfoParams, Void, Integer> {

		@Override
		protected Integer doInBackground(ProductInfoParams... params) {

			// -10: not found, 1: ok, -1: offline, 0: not authenticated
			int statusCode = -10;

			try {

				// Assigns the activity's product field directly from the background thread; the UI
				// only reads it after onPostExecute.
				product = MobileRewards.data
						.fetchProductDetail(params[0].productId);

				// if product is not null then the fetch worked
				if (product != null) {
					statusCode = 1;
				}

			} catch (NetworkException ne) {
				if ( MobileRewards.globalBuildConfig.isDeveloperMode() ) {
					ne.printStackTrace();
				}

				statusCode = -1;
			} catch (AuthenticationException ae) {
				// Status 0 also makes processNetworkResult call the Boolean overload of
				// onAuthenitcationError on the UI thread.
				statusCode = 0;
				onAuthenitcationError();

			}

			return statusCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			processNetworkResult(result);
		}

	}

	/**
	 * Process the network result
	 * 
	 * @param result
	 */
	private void processNetworkResult(int result) {

		// network fetch was sucessfull
		if (result == 1) {
			// Only the success branch brings the details back from behind the progress view; the
			// failure branches close the screen or defer to authentication handling.
			setDetailProgressBar(false);
			refreshDisplay();
			queueAnalyticsFirst( Analytics.trackProduct(this.product, this.appSection, this.categoryHiearchy, this.productId));
		}

		// product not found
		if (result == -10) {
			Toast toast = Toast.makeText(this,
					R.string.the_product_information_was_not_found_and_may_have_been_removed_from_the_catalog_,
					Toast.LENGTH_LONG);
			toast.show();
			
			// scans 
			if ( "scan".equals( this.appSection ) ) {
				queueAnalytics(	Analytics.scanNotSuccessful( this.productId ) );
			}

			finish();
		}

		if (result == -1) {
			Toast toast = Toast
					.makeText(
							this,
							R.string.the_network_is_not_available_at_this_time_please_retry_your_request_at_a_later_time,
							Toast.LENGTH_LONG);
			toast.show();
			finish();
		}

		// not authenicated
		if (result == 0) {
			onAuthenitcationError(Boolean.TRUE);
		}

	}

	/**
	 * Set up the variations
	 */
	private void setupVariations() {
		variationsSetUp = true;
		// generate spinners for variation types
		View lastSeperator = null;

		if (this.product.getVariationTypes() != null
				&& this.product.getVariationTypes().size() > 0) {
			for (String variationType: this.product.getVariationTypes()) {

				LinearLayout sectionParent = (LinearLayout) findViewById(R.id.variation_section_parent);
				sectionParent.setVisibility(View.VISIBLE);
				ViewGroup variationArea = (ViewGroup) getLayoutInflater().inflate(
						R.layout.variations_area, null);
				sectionParent.addView(variationArea);

				TextView variationTypeText = (TextView) variationArea
						.findViewById(R.id.variation_type);
				variationTypeText.setText(DataUtil.toTitleCase(variationType));

				List<String> variationValues = this.product
						.getVariationTypeValues(variationType);
				Spinner variationSpinner = (Spinner) variationArea
						.findViewById(R.id.variationSpinner);

				// The listener reads this tag back to learn which variation type the chosen value
				// belongs to.
				variationSpinner.setTag(variationType);

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						this, R.layout.custom_simple_spinner_item, variationValues);
				spinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				variationSpinner.setAdapter(spinnerArrayAdapter);
				variationSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								onVariationOptionSelected(
										(String) parent.getTag(),
										(String) parent.getItemAtPosition(position));
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

				// Remembers the separator of the latest row so the one after the final row can be
				// hidden once the loop ends.
				lastSeperator = variationArea.findViewById(R.id.sep_line_1);

				// When the screen was opened for a specific child variant, its value for this type
				// is preselected; setSelection then reaches onVariationOptionSelected through the
				// listener.
				String variationDefaultOption = getDefaultVariationSelectIfKnown(variationType);
				
				if (variationDefaultOption != null ) {
					
					int spinnerPosition = spinnerArrayAdapter.getPosition(variationDefaultOption);
					variationSpinner.setSelection(spinnerPosition);
				}
				


			}

			if (lastSeperator != null) {
				lastSeperator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Finds the child product whose id is the launched productId and returns its value for the
	 * given type, for example "red" for "color" when the child is {color: red}. It returns null
	 * when there is no such child or no parentId, which leaves the spinner on its first value.
	 */
	private String getDefaultVariationSelectIfKnown(String variationType) {
		String defaultOption;
		
		Product variationProduct = this.product.findSpecificVariationProductById(productId );
		
		if ( variationProduct != null && this.parentId != null ) {
			Map<String,String> variationInfo = variationProduct.getVariationForThisChild();
			defaultOption = variationInfo.get(variationType);
		} else {
			defaultOption = null;
		}
		

		return defaultOption;
	}

	
	/**
	 * Records the choice, then filters the children by every choice made so far. Exactly one match
	 * becomes the selected sub-product; zero or several leave the parent selected. For example,
	 * with color and size, picking "red" alone may match two sizes and keep the parent, and
	 * picking size "M" then narrows it to one child.
	 */
	private void onVariationOptionSelected(String variationTypeSelected,
			String variationOptionSelected) {
		this.product.setSelectedVariation(variationTypeSelected,
				variationOptionSelected);
		Map<String, String> variationsSelected = this.product
				.getVariationSelected();
		// The filter is given a copy, so the product's own selection map is not shared with it.
		HashMap<String, String> copyOfMap = new HashMap<String, String>(
				variationsSelected);
		List<Product> filteredProductList = this.product
				.filterProductsByVariation(copyOfMap);

		if (filteredProductList.size() == 1) {

			this.product.setSelectedSubProduct(filteredProductList.get(0));
		} else {
			this.product.setSelectedSubProduct(this.product);
		}

		refreshDisplay();
	}

	/**
	 * This method refreshes the display of the product detail.
	 */
	private void refreshDisplay() {
		populateUtilityBar();

		if (this.product == null) {
			Toast toast = Toast.makeText(this,
					R.string.product_not_found_or_network_error,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {


			View cartButton = findViewById(R.id.cart_action_button);
			cartButton.setVisibility(View.VISIBLE);
			View price = findViewById(R.id.product_detail_price);
			price.setVisibility(View.VISIBLE);

			
			// set all the variation stuff up once

			 if ( !this.variationsSetUp && this.product.isGenericParentProductWithVariations() ) {
				 setupVariations();
			 } else {
				 ifItemInCartUpdateCartButton();
			 }

			showButtons();

			// image
			// handled by a different widget
			RemoteImageView riv = (RemoteImageView) findViewById(R.id.product_detail_image);
			riv.setURI(this.product.getSelectedSubProduct().imageURL);
			riv.loadImage();

			// name
			TextView tv = (TextView) findViewById(R.id.product_detail_name);
			tv.setText(Html.fromHtml(this.product.getSelectedSubProduct().name));

			// price
			tv = (TextView) findViewById(R.id.product_detail_price);

			// A positive price shows the formatted number plus the program's points name, for
			// example 500 followed by the points name; zero or negative leaves the price blank.
			if (this.product.getSelectedSubProduct().price > 0) {
				tv.setText(nf.format(this.product.getSelectedSubProduct().price) + SPACE + MobileRewards.getAppSettings().getProgramPointsName());
			} else {
				tv.setText(BLANK);
			}

			// description
			if (this.product.getSelectedSubProduct().description != null
					&& !this.product.getSelectedSubProduct().description.trim()
							.equals("")) {
				tv = (TextView) findViewById(R.id.product_detail_short_description);
				tv.setText(Html.fromHtml(this.product.getSelectedSubProduct().description));
				View frame = findViewById(R.id.product_description_frame);
				if (frame != null) {
					frame.setVisibility(View.VISIBLE);
				}
			} else {
				View v = findViewById(R.id.product_description_frame);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}

			// availability
			tv = (TextView) findViewById(R.id.product_detail_availability);

			// The availability text is trimmed; a null or blank value hides the view.
			if (tv != null) {
				if (this.product.getSelectedSubProduct().availability == null) {
					tv.setVisibility(View.GONE);
				} else {
					String productAvailability = this.product.getSelectedSubProduct().availability.trim();
					if (productAvailability.length() == 0) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setText(productAvailability);
						tv.setVisibility(View.VISIBLE);
					}
				}
			}

			// The available_in_store label is written in sequence and later writes win: the
			// in-store result first, then "only in store", then electronic, then "not available".
			// For example, an item that is electronic and shippable but not in store loses its
			// store button, and its label ends with the electronic and shipping message.
			if (!this.product.getSelectedSubProduct().availableInStore) {
				// hide the "Store Availability" button
				Button availInStoreBtn = (Button) findViewById(R.id.product_detail_store_button);
				availInStoreBtn.setVisibility(View.GONE);

				TextView textAvailabilityInStores = (TextView) findViewById(R.id.product_detail_availability_store);
				if (textAvailabilityInStores != null) {
					textAvailabilityInStores.setVisibility(View.GONE);
				}

				TextView textAvailabilityInStore = (TextView) findViewById(R.id.available_in_store);
				if (textAvailabilityInStore != null) {
					textAvailabilityInStore.setText(R.string.not_available_in_store);
				}

			} else {
				Button availInStoreBtn = (Button) findViewById(R.id.product_detail_store_button);
				availInStoreBtn.setVisibility(View.VISIBLE);

				TextView textAvailabilityInStores = (TextView) findViewById(R.id.product_detail_availability_store);
				if (textAvailabilityInStores != null) {
					textAvailabilityInStores.setVisibility(View.VISIBLE);
				}

				TextView textAvailabilityInStore = (TextView) findViewById(R.id.available_in_store);
				
				textAvailabilityInStore.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorAvailable()));
				textAvailabilityInStore.setText("Available In-Store");
			}
			
			if ( product.getSelectedSubProduct().availableInStore && !product.getSelectedSubProduct().availableToShip ) {
				TextView textAvailabilityInStore = (TextView) findViewById(R.id.available_in_store);
				
				if (textAvailabilityInStore != null) {
					textAvailabilityInStore.setText(R.string.only_available_in_store);
					textAvailabilityInStore.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorAvailable()));
				}
			}
			
			if ( product.getSelectedSubProduct().availableElectronic ) {
								
				TextView textAvailabilityInStore = (TextView) findViewById(R.id.available_in_store);
			
				if ( textAvailabilityInStore != null ) {
					if ( this.product.getSelectedSubProduct().availableToShip ) {
						// electronic product is also available to ship
						String electronicAndShippingAvailableMessage = getResources().getString(R.string.available_electronic ) + "\n" + getResources().getString(R.string.available_for_standard_shipping) ;
						textAvailabilityInStore.setText( electronicAndShippingAvailableMessage );
						textAvailabilityInStore.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorAvailable()));
	
					} else {
						textAvailabilityInStore.setText(R.string.available_electronic );
						textAvailabilityInStore.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorAvailable()));
					}
				}
				
			}
						
			// A positive price with at least one delivery channel keeps the cart controls; no
			// channel, or no positive price, marks the item unavailable and hides the cart button,
			// field and label.
			if ( product.getSelectedSubProduct().price > 0  ) {
				if ( product.getSelectedSubProduct().availableInStore || product.getSelectedSubProduct().availableToShip || product.getSelectedSubProduct().availableElectronic ) {
					// Everything is good. Do nothing
					
				} else {
					TextView tvAvailability = (TextView) findViewById(R.id.available_in_store);
					if ( tvAvailability != null ) {
						tvAvailability.setText(R.string.currently_not_available );
						tvAvailability.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorUnavailable()));
	
					}
					
					// hide cartButton
					Button cartToggleButton = (Button) findViewById(R.id.cart_action_button);
					cartToggleButton.setVisibility(View.GONE);
					this.cartQty.setVisibility(View.GONE);
					this.qtyText.setVisibility(View.GONE);
				}
			} else {
				TextView tvAvailability = (TextView) findViewById(R.id.available_in_store);
				if ( tvAvailability != null ) {
					tvAvailability.setText(R.string.currently_not_available );
					tvAvailability.setTextColor(Color.parseColor(MobileRewards.globalApplicationConfig.getInStoreHighlightColorUnavailable()));

				}
				
				// hide cartButton
				Button cartToggleButton = (Button) findViewById(R.id.cart_action_button);
				cartToggleButton.setVisibility(View.GONE);
				this.cartQty.setVisibility(View.GONE);
				this.qtyText.setVisibility(View.GONE);
				
			}
			
			
			// run on the rating. 
			setRating(this.product.getSelectedSubProduct());

			if ( this.cartQty != null ) {
				// The field is refilled from the parent's quantity, which QtyTextWatcher keeps in
				// step with typing; zero or less shows 1.
				int qty = this.product.quantity > 0 ? this.product.quantity : 1;
				this.cartQty.setText( BLANK + qty);
			}
			
			// being selected by a variation
			if ( this.product.getSelectedSubProduct().isGenericParentProductWithVariations() ) {
				// cart button
				cartButton.setVisibility(View.GONE);
				this.cartQty.setVisibility(View.GONE);
				this.qtyText.setVisibility(View.GONE);
				
				// price
				TextView tvPrice = (TextView) findViewById(R.id.available_in_store);
				price.setVisibility(View.GONE);
				tvPrice.setText("Selection not available.");
			}
			
			// Runs last so the delivery choices match the sub-product that was just drawn.
			setDeliveryFaqAccess();
			

		}

	}

	/**
	 * A rating of exactly 0 counts as unrated: the bar is hidden and the no-rating text shown.
	 */
	private void setRating(Product productItem) {

		if (productItem.rating == 0.0F) {
			View ratingBar = findViewById(R.id.product_detail_rating);
			if (ratingBar != null) {
				ratingBar.setVisibility(View.GONE);
			}
			TextView ratingText = (TextView) findViewById(R.id.rating_text);
			if (ratingText != null) {
				ratingText.setText(R.string.product_rating_none);
			}
		} else {
			RatingBar ratingBar = (RatingBar) findViewById(R.id.product_detail_rating);
			ratingBar.setRating(productItem.rating);
			ratingBar.setVisibility(View.VISIBLE);
			TextView ratingText = (TextView) findViewById(R.id.rating_text);
			if (ratingText != null) {
				ratingText.setText(R.string.product_rating);
			}
		}

	}

	/**
	 * This method looks at the product to see what options are available.
	 */
	private void showButtons() {
		// Each section the product has shows its button and the separator under it. Only the
		// latest shown separator is kept and hidden afterwards, so the list has no trailing line.
		// The frame appears only when at least one button is shown, and reviews also need
		// showReviews in the app config.
		View lastSeperator = null;

		if (this.product.hasFeatures) {
			View v = findViewById(R.id.features_button);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.sep_line_5);
			v.setVisibility(View.VISIBLE);
			lastSeperator = v;
		}

		if (this.product.hasAttributes) {
			View v = findViewById(R.id.attributes_button);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.sep_line_6);
			v.setVisibility(View.VISIBLE);
			lastSeperator = v;
		}

		if (this.product.hasProductImages) {
			View v = findViewById(R.id.gallery_button);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.sep_line_7);
			v.setVisibility(View.VISIBLE);
			lastSeperator = v;
		}

		if ( MobileRewards.globalApplicationConfig.showReviews() ) {
			if (this.product.hasReviews) {
				View v = findViewById(R.id.reviews_button);
				v.setVisibility(View.VISIBLE);
				v = findViewById(R.id.sep_line_8);
				v.setVisibility(View.VISIBLE);
				lastSeperator = v;
			}
		}

		if (lastSeperator != null) {

			// show frame
			View v = findViewById(R.id.product_detail_info);
			v.setVisibility(View.VISIBLE);

			// hide last separator
			lastSeperator.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows either the details scroll view or the progress view, never both.
	 */
	private void setDetailProgressBar(Boolean visisble) {
		ViewGroup vg = (ViewGroup) findViewById(R.id.details_scroll);
		View pb = findViewById(R.id.product_detail_progress);
		if (visisble) {
			vg.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} else {
			vg.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the quantity field, falling back to 1 when it is missing, unparseable (for example
	 * empty) or 0; the input filter keeps typed values at 200 or less.
	 */
	private int getQuantity() {
		int quantity = 1;


		if ( this.cartQty != null ) {
			try {
				quantity = Integer.valueOf(this.cartQty.getText().toString() );
			} catch ( NumberFormatException e ) {
				// not required
			}

			if ( quantity == 0 ) {
				quantity = 1;
			}
		}

		return quantity;
	}

	/**
	 * Status values follow the cart button states: 1 shows the editable field filled with qty, 2
	 * hides the field and shows a read-only label, 0 hides the whole quantity area, and anything
	 * else changes nothing.
	 */
	private void setQuanitityStatus(int qty, int status ) {
		switch ( status ) {
			case 0:
				this.qtyView.setVisibility( View.GONE );
				break;

			case 1:
				this.qtyView.setVisibility( View.VISIBLE);
				this.qtyText.setVisibility(View.VISIBLE);
				this.qtyText.setText(R.string.quantity_label );
				this.cartQty.setText( ""+qty);
				this.cartQty.setVisibility(View.VISIBLE);
				break;

			case 2:
					hideVirtualKeyboard();
					this.qtyView.setVisibility(View.VISIBLE );

					this.cartQty.setVisibility(View.GONE);

					// With qty 3 this gives the quantity label text, a space, then 3.
					String qtyText = (String) getText( R.string.quantity_label ) + SPACE +qty;

					this.qtyText.setText( qtyText );
					this.qtyText.setVisibility(View.VISIBLE);
					break;

			default:
				break;

		}
	}

	
	/**
	 * Uses the quantity field's window token, so cartQty must have been found in the layout.
	 */
	private void hideVirtualKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.cartQty.getWindowToken(), 0);

	}
	
	/*
	 * The following methods are for the custom actions for filtering the delivery method FAQs
	 */
	public void onDeliveryFaqChanged(View v) {
		View deliveryFilter = findViewById(R.id.deliveryFilter );
		
		RadioButton deliveryElectronic = (RadioButton)findViewById( R.id.deliveryElectronic );
		RadioButton deliveryInStore = (RadioButton)findViewById( R.id.deliveryInStore );
		RadioButton deliveryShipping = (RadioButton)findViewById( R.id.deliveryShipping );
		
		TextView deliveryFaqText = (TextView)findViewById( R.id.deliveryFaqText );
		
		boolean displayed = false;
		deliveryFilter.setVisibility(View.GONE);
		deliveryFaqText.setVisibility(View.GONE);
		
		if (  deliveryElectronic.isChecked() ) {
			deliveryFaqText.setText("ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ELECTRONIC ");
			displayed = true;
		} 
		if ( deliveryInStore.isChecked() ) {
			deliveryFaqText.setText("IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE IN STORE ");
			displayed = true;
		} 
		if ( deliveryShipping.isChecked() ) {
			deliveryFaqText.setText("SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING SHIPPING ");
			displayed = true;
		}
		
		if ( displayed ) {
			deliveryFilter.setVisibility(View.VISIBLE);
			deliveryFaqText.setVisibility(View.VISIBLE);
		}
		
	} 
	
	/**
	 * Enables and checks each delivery choice by the sub-product's channels, then redraws the
	 * text; the whole step is skipped when the layout has no electronic choice.
	 */
	private void setDeliveryFaqAccess() {
		Product thisProduct = product.getSelectedSubProduct();
		RadioButton deliveryElectronic = (RadioButton)findViewById( R.id.deliveryElectronic );
		RadioButton deliveryInStore = (RadioButton)findViewById( R.id.deliveryInStore );
		RadioButton deliveryShipping = (RadioButton)findViewById( R.id.deliveryShipping );
		
		if ( deliveryElectronic != null ) {
			deliveryElectronic.setEnabled(thisProduct.availableElectronic );
			deliveryInStore.setEnabled(thisProduct.availableInStore );
			deliveryShipping.setEnabled(thisProduct.availableToShip );
			
			deliveryShipping.setChecked(thisProduct.availableToShip );
			deliveryInStore.setChecked(thisProduct.availableInStore );
			deliveryElectronic.setChecked(thisProduct.availableElectronic );
			
			onDeliveryFaqChanged(null );
		}
			
	}
	
	/**
	 * On the Done action it hides the keyboard and moves focus from the field to the cart button;
	 * other actions are left for default handling.
	 */
	private class QtyEditorAction implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideVirtualKeyboard();
				cartQty.clearFocus();
				cartToggleButton.requestFocus();
				handled = true;
	        }

	         return handled;
		}

	}
	
	/**
	 * Copies every edit of the quantity field into product.quantity, so refreshDisplay restores
	 * what the user typed.
	 */
	private class QtyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if ( product != null ) {
				product.quantity = getQuantity();
			}
		}
		
	}
	
	/**
	 * Accepts an edit only when the whole resulting text parses to a number within the range;
	 * returning null keeps the typed text, and returning BLANK drops it.
	 */
	public class InputFilterMinMax implements InputFilter {

	    private int min, max;

	    public InputFilterMinMax(int min, int max) {
	        this.min = min;
	        this.max = max;
	    }

	    /**
	     * Throws NumberFormatException if either string is not an integer.
	     */
	    public InputFilterMinMax(String min, String max) {
	        this.min = Integer.parseInt(min);
	        this.max = Integer.parseInt(max);
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	        try {
	            // The candidate value is the existing text with the new characters placed at
	            // the cursor, replacing any selected text. For example, with "2" in the field, typing "0"
	            // tests 20 and is kept, and typing "01" after "20" tests 2001 and is dropped.
	            // Typing "0" into an empty field tests 0, which is below the minimum.
	            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
	            if (isInRange(min, max, input))
	                return null;
	        } catch (NumberFormatException nfe) { }
	        return BLANK;
	    }

	    /**
	     * Accepts the bounds in either order: (1, 200, 150) and (200, 1, 150) are both true, and
	     * 201 is false either way.
	     */
	    private boolean isInRange(int a, int b, int c) {
	        return b > a ? c >= a && c <= b : c >= b && c <= a;
	    }
	}

}
