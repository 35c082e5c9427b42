/*
 * Runs the last checkout screen, which lists the cart's products with address footers, validates
 * the order in the background, then submits it and shows a confirmation. setupOrder is the hub. It
 * rebuilds the footers, then either opens the first sub-screen whose answer is still missing
 * (shipping options, shipping address, store, pickup address) or shows the order and validates it.
 * onActivityResult stores each sub-screen's answer and calls setupOrder again, so the screen loops
 * until every delivery detail is set. The intent action selects a bulk mode (all shipped, all
 * electronic, all in store) or per-product flex, and it is switched to flex once the bulk choice
 * is made. State is shared through MobileRewards' global user, order info and cart, which are
 * saved after each change.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.APIController;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.OrderProductListAdapterFlex;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs;
import com.b2s.mobile.android.rewards.dialog.ShareDialog;
import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Store;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.model.dispatch.ValidateOrderResults;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.rewards.network.ServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderFlex extends AuthenticatedActivity {
	private static final String SPACE = " ";
	private static final String TAG_FAQ_INSTORE = "INSTORE";

	/**
	 * Ordering modes, compared with getIntent().getAction() in setupOrder and onActivityResult.
	 * Each is built from the Class object's toString, so it begins with "class " and the full
	 * class name.
	 */
	public static final String INTENT_ALL_IN_STORE = OrderFlex.class + ".ALL_IN_STORE";
	public static final String INTENT_ALL_SHIPPED = OrderFlex.class + ".ALL_SHIPPED";
	public static final String INTENT_FLEX = OrderFlex.class + ".FLEX";
	public static final String INTENT_DEFAULT = OrderFlex.class + ".DEFAULT";
	public static final String INTENT_ALL_ELECTRONIC = OrderFlex.class + ".ALL_ELECTRONIC";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to know
	 * which sub-screen returned.
	 */
	public static final int CHOOSE_PICKUP_ADDRESS = 3;
	public static final int CHOOSE_SHIPPING_ADDRESS = 1;
	public static final int CHOOSE_STORE = 2;
	public static final int CHOOSE_SHIPPING_OPTIONS = 0;

	/**
	 * Compared with the validated order's error code in checkValidateOrderResults; any code not
	 * matched there, including 0, takes the success path.
	 */
	public static final int ORDER_VALIDATE_AUTHENTICATION_ERROR = 1000;
	public static final int ORDER_VALIDATE_SERVER_ERROR = ORDER_VALIDATE_AUTHENTICATION_ERROR + 1;
	private static final int ORDER_VALIDATE_ERROR_API = 10021;
	public static final int ORDER_VALIDATE_ERROR_INSUFFICIENT_POINTS = 50100;
	public static final int ORDER_VALIDATE_ERROR_VAR_ERROR = 70000;
	public static final int ORDER_VALIDATE_ERROR_INVALID_ORDER = 50000;
	public static final int ORDER_VALIDATE_ERROR_PRODUCT_MISSING = 50300;
	public static final int ORDER_VALIDATE_ERROR_POBOX = 60300;
	public static final int ORDER_VALIDATE_ERROR_MISSING_FIELD = 10020;

	/**
	 * Global user captured when the activity object is created; order info and point balance are
	 * read and written through it.
	 */
	private User currentUser = MobileRewards.currentUser;
	private OrderProductListAdapterFlex orderListAdapater = null;
	private ListView list = null;
	private Button actionButton = null;

	private LayoutInflater inflater;
	private FooterController footerController = null;
	/**
	 * True while an order submission runs, so onBackPressed ignores back;
	 * FetchFromNetworkOrder.onPostExecute clears it.
	 */
	private boolean dontAllowBackExit = false;
	/**
	 * Product whose delivery method a store or shipping-address sub-screen is changing, set by
	 * askForStore(Product) or askForShippingAddress. onActivityResult applies the choice to it and
	 * clears it; null means the choice concerns the whole order.
	 */
	public Product pendingDeliveryChanges = null;
	/**
	 * Footer views currently shown under the product list (email, shipping, store, pickup);
	 * setupOrder removes and rebuilds them on each pass.
	 */
	private List<View> addressList = new ArrayList<View>();

	/**
	 * Set when the previous steps could not be closed while this screen was in the
	 * background; they are closed in onResume() instead.
	 */
	private boolean closePreviousScreens = false;
	/**
	 * Whether this screen is currently paused.
	 */
	private boolean isScreenInBackground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing after super.onCreate, no views are set up.
		if (!isFinishing()) {
			setContentView(R.layout.order_flex);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			footerController = new FooterController(findViewById(R.id.cart_footer));

			View bread = findViewById(R.id.order_breadcrumbs);
			if (bread != null && bread instanceof Breadcrumbs) {
				Breadcrumbs breadcrumbs = (Breadcrumbs) bread;
				// Mode 1 marks the review step; showConfirmation switches to mode 2.
				breadcrumbs.setMode(1);
			}

			// The adapter gets its own list of the cart's products, so replacing
			// MobileRewards.currentCart in showConfirmation leaves the rows on screen.
			orderListAdapater = new OrderProductListAdapterFlex(this, R.layout.product_row_order_flex,
					new ArrayList<Product>(MobileRewards.currentCart.values()));

			list = (ListView) findViewById(android.R.id.list);
			list.setFooterDividersEnabled(false);
			actionButton = (Button) findViewById(R.id.action_button);

			showHideShareButtonAsNeeded(true);

			// Either opens the first missing sub-screen or shows and validates the order.
			setupOrder();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isScreenInBackground = false;

		// Finishes the closing of earlier checkout screens that scheduleClosureOfPreviousSteps
		// deferred while this screen was paused.
		if (closePreviousScreens) {
			closeDeliveryOptions();
			closeElectronicDeliveryNotice();
			closePreviousScreens = false;
		}
	}

	@Override
	protected void onPause() {
		isScreenInBackground = true;

		super.onPause();
	}

	/**
	 * Called after a submission whose response has error code 0. It turns the screen read-only,
	 * repurposes the two buttons for FAQ and home, deducts points, then clears and saves the cart
	 * and order info. orderId stays null if the response has no "oid".
	 */
	public void showConfirmation(JSONObject orderInfo) {
		String orderId = null;
		try {
			orderId = orderInfo.getString("oid");
		} catch (JSONException e) {
			// Don't care.
		}

		((TextView) findViewById(R.id.order_title)).setText(R.string.confirmation_title);
		setConfirmationMessage(orderId);

		View bread = findViewById(R.id.order_breadcrumbs);
		if (bread != null && bread instanceof Breadcrumbs) {
			((Breadcrumbs) bread).setMode(2);
		} else if (bread != null && bread instanceof ImageView) {
			ImageView breadcrumbs = (ImageView) bread;
			breadcrumbs.setImageResource(R.drawable.img_breadcrumb_confirm);
		}

		// Change buttons are hidden so addresses can't be edited after the order is placed.
		setAddressChangeButtons(false);

		orderListAdapater.setConfirmReadOnly();
		orderListAdapater.notifyDataSetChanged();

		Button b;
		b = (Button) findViewById(R.id.cart_edit_button);
		b.setText(R.string.order_confirmation_order_faq);
		b.setEnabled(true);
		// The tag tells onShippingFAQ which FAQ document to open.
		if (currentUser.getOrderInfo().isAnyInStorePickup()) {
			b.setTag(TAG_FAQ_INSTORE);
		} else {
			b.setTag("");
		}
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShippingFAQ(v);
			}
		});

		actionButton.setText(R.string.home_tab);
		actionButton.setEnabled(true);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHome(v);
			}
		});

		// Deducts the order's points from the local balance before order info is cleared at 197;
		// e.g. balance 5000 and cart points 1200 leave 3800.
		currentUser.setBalance(currentUser.getBalance() - currentUser.getOrderInfo().getCartPointsSmart());
		footerController.refreshFooter(FooterController.FooterMode.COMFIRMATION);

		scheduleClosureOfPreviousSteps();

		// Analytics reads the order info and cart, so it must run before they are reset below.
		queueAnalytics(Analytics.checkoutFinal(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, orderId));

		// The cart and order info are emptied and the points check reset, then both are saved, so
		// a restart does not show the finished order again.
		MobileRewards.currentCart = new Cart();
		currentUser.setOrderInfo(null);
		APIController.resetPointsCheck();

		MobileRewards.saveCurrentCart();
		MobileRewards.saveCurrentUserIfAllowed();
	}

	private void onShippingFAQ(View v) {
		Intent intent;
		// Tag set in showConfirmation: "INSTORE" opens document 1, anything else document 0.
		if (v.getTag().equals(TAG_FAQ_INSTORE)) {
			intent = ShippingFAQ.launchDocument(this, 1);
		} else {
			intent = ShippingFAQ.launchDocument(this, 0);
		}

		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On RESULT_OK each case records the choice and re-runs setupOrder; on cancel the screen
		// finishes only when the current mode cannot go on without that answer.
		switch (requestCode) {
		case CHOOSE_STORE:
			if (resultCode == RESULT_OK) {
				if (pendingDeliveryChanges != null) {
					// The chosen store comes back in the "STORE" extra.
					Store theStore = (Store) data.getExtras().getSerializable("STORE");
					pendingDeliveryChanges.willbePickedUpAtStore = theStore;
					pendingDeliveryChanges.willbePickedUpInStore = true;
					pendingDeliveryChanges.deliverySet = true;
					pendingDeliveryChanges = null;
				}

				// In all-in-store mode the store is also set order-wide.
				if (INTENT_ALL_IN_STORE.equals(getIntent().getAction())) {
					Store theStore = (Store) data.getExtras().getSerializable("STORE");
					currentUser.getOrderInfo().setStoreAddress(theStore);
				}

				// Switching to the flex action makes the next setupOrder take the per-product path
				// instead of asking for a store again.
				Intent changeIntent = getIntent();
				changeIntent.setAction(INTENT_FLEX);
				setIntent(changeIntent);

				MobileRewards.saveCurrentUserIfAllowed();
				setupOrder();
			} else {
				if (INTENT_ALL_IN_STORE.equals(getIntent().getAction())) {
					finish();
				}
			}
			break;
		case CHOOSE_SHIPPING_ADDRESS:
			if (resultCode == RESULT_OK) {
				currentUser.getOrderInfo().setShippingSet(true);

				if (pendingDeliveryChanges != null) {
					pendingDeliveryChanges.willbePickedUpInStore = false;
					pendingDeliveryChanges.deliverySet = true;
					pendingDeliveryChanges = null;
				}
				// In all-shipped mode every product is marked shipped and the screen moves to flex
				// mode.
				if (INTENT_ALL_SHIPPED.equals(getIntent().getAction())) {
					currentUser.getOrderInfo().setAllShipped();

					Intent changeIntent = getIntent();
					changeIntent.setAction(INTENT_FLEX);
					setIntent(changeIntent);
				}
				if (INTENT_ALL_ELECTRONIC.equals(getIntent().getAction())) {
					Intent changeIntent = getIntent();
					changeIntent.setAction(INTENT_FLEX);
				}

				MobileRewards.saveCurrentUserIfAllowed();
				setupOrder();
			} else {
				// A cancelled address in a bulk shipping mode leaves nothing to ship to, so the
				// screen closes.
				if (INTENT_ALL_SHIPPED.equals(getIntent().getAction())
						|| INTENT_ALL_ELECTRONIC.equals(getIntent().getAction())) {
					finish();
				}
			}
			break;
		case CHOOSE_SHIPPING_OPTIONS:
			if (resultCode == RESULT_OK) {
				currentUser.getOrderInfo().setShippingOptionsSet(true);

				MobileRewards.saveCurrentUserIfAllowed();
				setupOrder();
			} else {
				// Options cancelled before they were ever set leave nothing to show, so the screen
				// closes; if they were set earlier, the screen stays.
				if (!currentUser.getOrderInfo().isShippingOptionsSet()) {
					finish();
				}
			}
			break;

		case CHOOSE_PICKUP_ADDRESS:
			if (resultCode == RESULT_OK) {
				currentUser.getOrderInfo().setShippingSet(true);

				setupOrder();
			} else {
				// A cancelled pickup address closes the screen in all-in-store mode, or when no
				// address has been set yet.
				if (INTENT_ALL_IN_STORE.equals(getIntent().getAction())
						|| !currentUser.getOrderInfo().isShippingSet()) {
					finish();
				}
			}
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Searching is not allowed on this screen
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No menu in order screen
		return false;
	}

	public void onShare(View view) {
		// The config decides whether a warning dialog comes before the share dialog.
		if (MobileRewards.globalApplicationConfig.isSpeedBumpOnShare()) {
			showSpeedBump(view);
		} else {
			continueShare();
		}
	}

	private void continueShare() {
		Product productOne = null;
		// Only a one-product order passes that product to the share dialog; otherwise it gets
		// null.
		if (orderListAdapater.getCount() == 1) {
			productOne = orderListAdapater.getItem(0);
		}

		ShareDialog shareDialog = new ShareDialog(this, productOne);
		shareDialog.show();
	}

	public void onDeliveryOptions(View v) {
		// "Cancel" hit on delivery options.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while an order submission is in flight.
		if (!dontAllowBackExit) {
			super.onBackPressed();
		}
	}

	public void showConfirmProcessOrder(View v) {
		String message = "Would you like to submit your order?";
		// Orders with any in-store pickup prepend a notice about pickup readiness to the question.
		if (currentUser.getOrderInfo().isAnyInStorePickup()) {
			message = "I understand that my items will not be ready for pickup until I receive a notification, which may take up to 60 minutes.\r\n\r\n"
					+ message;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Submit Order").setMessage(message);
		builder = builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onProcessOrder();
			}
		});
		builder = builder.setNegativeButton(R.string.no, null);
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Trapping the hard key search
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});
		AlertDialog d = builder.show();
		// The message view is looked up only after show(), then centered.
		TextView textView = (TextView) d.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	public void showSpeedBump(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setTitle(R.string.speed_bump_title);
		builder = builder.setMessage(R.string.speed_bump_message);
		builder = builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				continueShare();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert).setNegativeButton("Cancel", null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * Shows progress, clears errors, and blocks the action button, edit button and back before
	 * FetchFromNetworkOrder runs; its onPostExecute unblocks back and the edit button, and
	 * re-enables the action button on failures other than authentication.
	 */
	public void onProcessOrder() {
		setOrderProgressBar(true);
		setOrderError(ErrorType.NONE);
		actionButton.setEnabled(false);

		OrderParams p = new OrderParams();
		p.orderInfo = currentUser.getOrderInfo();

		dontAllowBackExit = true;
		Button b = (Button) findViewById(R.id.cart_edit_button);
		b.setEnabled(false);
		FetchFromNetworkOrder fetch = new FetchFromNetworkOrder();
		watchAsyncTask(fetch);
		fetch.execute(p);
	}

	public void onEditCart(View v) {
		// Closes the earlier checkout steps before this screen finishes.
		closeDeliveryOptions();
		closeElectronicDeliveryNotice();

		finish();
	}

	private void showHideShareButtonAsNeeded(boolean visible) {
		View share = findViewById(R.id.img_share);

		// Shown only when the config enables sharing and the caller passes true.
		if (MobileRewards.globalApplicationConfig.shareEnabled() && visible) {
			share.setVisibility(View.VISIBLE);
		} else {
			share.setVisibility(View.GONE);
		}
	}

	// Shows or hides the change buttons of the address footers.
	private void setAddressChangeButtons(boolean enableButtons) {
		for (View v : addressList) {
			Button button = (Button) v.findViewById(R.id.address_button_change);
			// Footers without a change button are skipped.
			if (button != null) {
				if (enableButtons) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
			}
		}
	}

	private void scheduleClosureOfPreviousSteps() {
		if (isScreenInBackground) {
			/*
			 * The screen is in the background, so closing the previous steps is
			 * deferred until onResume().
			 */
			closePreviousScreens = true;
		} else {
			closeDeliveryOptions();
			closeElectronicDeliveryNotice();
		}

	}

	/**
	 * REORDER_TO_FRONT with SINGLE_TOP brings an existing CheckoutFlex forward to receive the
	 * close action instead of stacking a new one.
	 */
	private void closeDeliveryOptions() {
		Intent closeThis = new Intent(this, CheckoutFlex.class);
		closeThis.setAction(CheckoutFlex.INTENT_CLOSE);
		closeThis.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		closeThis.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(closeThis);
	}

	private void closeElectronicDeliveryNotice() {
		Intent closeThis = new Intent(this, ElectronicDeliveryNotice.class);
		closeThis.setAction(ElectronicDeliveryNotice.INTENT_CLOSE);
		closeThis.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		closeThis.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(closeThis);
	}

	private void askForShippingOptions() {
		Intent openThis;
		// CheckoutFlex opened without an action is the shipping-options picker; its answer arrives
		// as CHOOSE_SHIPPING_OPTIONS.
		openThis = new Intent(this, CheckoutFlex.class);
		startActivityForResult(openThis, CHOOSE_SHIPPING_OPTIONS);
	}

	private void askForShippingAddress(Product product) {
		// A null product means the address applies to the order as a whole.
		pendingDeliveryChanges = product;

		Intent openThis = new Intent(this, Address.class);
		openThis.setAction(Address.INTENT_SHIP_ACTION);
		startActivityForResult(openThis, CHOOSE_SHIPPING_ADDRESS);
	}

	private void askForPickupAddress() {
		Intent openThis = new Intent(this, Address.class);
		openThis.setAction(Address.INTENT_INSTORE_ACTION);
		startActivityForResult(openThis, CHOOSE_PICKUP_ADDRESS);
	}

	private void askForStore(Product product) {
		pendingDeliveryChanges = product;

		Intent openThis = new Intent(this, StoreList.class);
		openThis.setAction(StoreList.INTENT_ORDER_DELIVERY_PRODUCT);
		// The product is passed both as a whole object and by its id.
		openThis.putExtra("com.b2c.mobile.android.rewards.model.Product", product);
		openThis.putExtra("product_id", product.productId);
		startActivityForResult(openThis, CHOOSE_STORE);
	}

	private void askForStore() {
		// Bulk store choice for all-in-store mode; it leaves pendingDeliveryChanges as it is.
		Intent openThis = new Intent(this, StoreList.class);
		startActivityForResult(openThis, CHOOSE_STORE);
	}

	/**
	 * Checks run in a fixed order: shipping options, bulk mode, shipping address, stores, pickup
	 * address. The first missing item opens its sub-screen and returns; onActivityResult later
	 * calls this method again. When nothing is missing, the order is validated or just displayed.
	 */
	private void setupOrder() {
		// Old footers are removed first, so repeated passes don't stack duplicates.
		for (View v : addressList) {
			list.removeFooterView(v);
		}
		addressList.clear();
		// The email footer, when any item is delivered electronically, always comes first.
		if (MobileRewards.currentCart.hasAnyElectronicDelivery()) {
			addressList.add(getEmailAddressView());
		}

		OrderInfo orderInfo = currentUser.getOrderInfo();

		if (!orderInfo.isShippingOptionsSet()) {
			askForShippingOptions();
		} else {
			if (INTENT_ALL_SHIPPED.equals(getIntent().getAction())
					|| INTENT_ALL_ELECTRONIC.equals(getIntent().getAction())) {
				askForShippingAddress(null);
			} else if (INTENT_ALL_IN_STORE.equals(getIntent().getAction())) {
				askForStore();
			} else {
				if (orderInfo.isShippingSetAndItemsAreShipped()) {
					View shippingInformation = getConfirmationAddressView(R.string.shipping_address_title,
							orderInfo.getNameProfileAddressEmailDisplay());

					Button button = (Button) shippingInformation.findViewById(R.id.address_button_change);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(),
									MobileRewards.currentCart, true));
							askForShippingAddress(null);
						}
					});
					addressList.add(shippingInformation);
				} else if (orderInfo.anyUnSetShippingAddresses()) {
					askForShippingAddress(null);
					return;
				}

				// Stores are asked for one product at a time; each result re-enters setupOrder,
				// which finds the next product without a store.
				Product storeToSetup = orderInfo.anyUnSetStores();
				if (storeToSetup != null) {
					askForStore(storeToSetup);
				} else {
					// One footer per distinct store id: two products at store A and one at store B
					// give two footers.
					List<String> storesShown = new ArrayList<String>(10);
					for (Product product : MobileRewards.currentCart.getCartProductList()) {
						if (product.willbePickedUpInStore && !storesShown.contains(product.willbePickedUpAtStore.getStoreId())) {
							// Each pickup store is shown only once.
							storesShown.add(product.willbePickedUpAtStore.getStoreId());

							View storeAddress = getConfirmationAddressView(R.string.store_location_title,
									product.willbePickedUpAtStore.getStoreDisplay());
							Button button = (Button) storeAddress.findViewById(R.id.address_button_change);
							button.setVisibility(View.GONE);
							addressList.add(storeAddress);
						}
					}

					if (orderInfo.isAnyInStorePickup()) {
						if (!orderInfo.isShippingSet()) {
							askForPickupAddress();
							return;
						}
						// When shipped items already show the shipping footer, the same contact
						// details are not shown again as pickup information.
						if (!orderInfo.isShippingSetAndItemsAreShipped()) {
							View shippingInformation = getConfirmationAddressView(R.string.pickup_information_title,
									orderInfo.getNameProfileAddressEmailDisplay());

							Button button = (Button) shippingInformation.findViewById(R.id.address_button_change);
							// The pickup address can be changed only if the config allows a custom
							// pickup address.
							if (MobileRewards.globalApplicationConfig.AllowCustomPickUpAddress()) {
								button.setVisibility(View.VISIBLE);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(),
												MobileRewards.currentCart, true));
										askForPickupAddress();
									}
								});
							} else {
								button.setVisibility(View.GONE);
							}
							addressList.add(shippingInformation);
						}
					}
					footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);

					if (orderInfo != null) {
						// Validation runs only when every delivery choice is complete; otherwise
						// the list is shown with the action button disabled.
						if (orderInfo.isAllDeliverySet() && orderInfo.anyUnSetStores() == null
								&& !orderInfo.anyUnSetShippingAddresses()) {
							checkOrder(addressList);
						} else {
							displayOrder(addressList);
						}
					}
				}
			}
		}
	}

	public void onDeliveryChange(View view) {
		final Button shippingButton = (Button) view;
		// The row root sits four parents above the button, and its tag holds the adapter's
		// ViewHolder with the row's product, so this depends on the row layout's nesting.
		View root = (View) view.getParent().getParent().getParent().getParent();
		final OrderProductListAdapterFlex.ViewHolder holder = (OrderProductListAdapterFlex.ViewHolder) root.getTag();

		// The button's tag picks the flow: "CHOOSE" offers both methods in a dialog, while "SHIP"
		// and "STORE" go straight to one.
		if ("CHOOSE".equals(shippingButton.getTag())) {
			final CharSequence[] items = { "Select a Store", "Deliver to Shipping Address" };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose a Delivery Method");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					onDeliveryChange(holder.product, items[item]);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if ("SHIP".equals(shippingButton.getTag())) {
			// "Choose Shipping" takes the same non-store branch as "Deliver to Shipping Address".
			onDeliveryChange(holder.product, "Choose Shipping");
		} else if ("STORE".equals(shippingButton.getTag())) {
			onDeliveryChange(holder.product, "Select a Store");
		}
	}

	private void onDeliveryChange(Product product, CharSequence deliveryOption) {

		// Any option other than "Select a Store" means shipping. If an address already exists, the
		// product switches at once; otherwise the address screen opens and onActivityResult
		// applies the change.
		if (deliveryOption.equals("Select a Store")) {
			askForStore(product);
		} else {
			if (currentUser.getOrderInfo().isShippingSet()) {
				product.willbePickedUpInStore = false;
				product.deliverySet = true;
				setupOrder();
			} else {
				askForShippingAddress(product);
			}
		}
	}

	private void displayOrder(List<View> footerList) {
		for (View v : addressList) {
			// Footers are added before setAdapter, which older Android versions require.
			list.addFooterView(v, null, false);
		}
		list.setAdapter(orderListAdapater);

		setOrderProgressBar(false);
		setOrderError(ErrorType.NONE);
		// Submitting stays disabled until checkValidateOrderResults accepts the order.
		actionButton.setEnabled(false);
	}

	private void checkOrder(List<View> footerList) {
		// The order is displayed first, then hidden behind the progress view while
		// FetchFromNetwork validates it.
		displayOrder(footerList);
		setOrderProgressBar(true);

		ValidateOrderParams p = new ValidateOrderParams();
		p.orderInfo = currentUser.getOrderInfo();
		FetchFromNetwork fetch = new FetchFromNetwork();
		watchAsyncTask(fetch);
		fetch.execute(p);
	}

	public void checkValidateOrderResults(ValidateOrderResults results) {
		OrderInfo orderInfoResponse = results.validatedOrderInfo;
		List<Product> validatedProductList = results.validatedProductInfo;

		// Authentication and server errors close the screen; the listed order errors show a notice
		// and leave submitting disabled; any other code applies the validated prices and totals,
		// then enables submitting.
		switch (orderInfoResponse.getErrorCode()) {
		case ORDER_VALIDATE_AUTHENTICATION_ERROR:
			onAuthenitcationError();
			finish();
			break;
		case ORDER_VALIDATE_SERVER_ERROR:
			serverErrorNotice();
			finish();
			break;
		case ORDER_VALIDATE_ERROR_INSUFFICIENT_POINTS:
			setOrderError(ErrorType.POINTS);
			break;
		case ORDER_VALIDATE_ERROR_PRODUCT_MISSING:
			if (currentUser.getOrderInfo().isAnyInStorePickup()) {
				setOrderError(ErrorType.PICKUP);
			} else {
				setOrderError(ErrorType.STOCK);
			}
			// Returned availability is copied into the cart so the rows can reflect missing
			// products.
			MobileRewards.currentCart.updateAvailability(validatedProductList);
			break;
		case ORDER_VALIDATE_ERROR_POBOX:
			setOrderError(ErrorType.POBOX);
			break;
		case ORDER_VALIDATE_ERROR_MISSING_FIELD:
			setOrderError(ErrorType.VERIFY);
			break;
		case ORDER_VALIDATE_ERROR_API:
			setOrderError(ErrorType.GENERAL);
			break;
		case ORDER_VALIDATE_ERROR_INVALID_ORDER:
			setOrderError(ErrorType.GENERAL);
			break;
		default:
			determineDiscountAndPrices(validatedProductList, currentUser.getOrderInfo().isAnyInStorePickup());
			currentUser.getOrderInfo().setTotal(orderInfoResponse.getTotal());
			int discount = orderInfoResponse.getDiscount();
			currentUser.getOrderInfo().setDiscount(discount);
			MobileRewards.saveCurrentUserIfAllowed();
			actionButton.setEnabled(true);
		}
	}

	/**
	 * Matches cart products to validated ones by productId. In-store items compare their in-store
	 * price with the confirmed price and take the returned price; shipped items compare raw
	 * prices. Availability is copied in both cases. Any difference flags the product and shows the
	 * PRICE notice. A null list changes nothing.
	 */
	private void determineDiscountAndPrices(List<Product> reviewedProductList, boolean isPickup) {
		if (reviewedProductList != null) {
			boolean hasPriceError = false;
			Collection<Product> productList = MobileRewards.currentCart.values();

			for (Product cartPrices : productList) {
				for (Product reviewedPrices : reviewedProductList) {
					if (cartPrices.productId.equals(reviewedPrices.productId)) {
						if (cartPrices.willbePickedUpInStore) {
							if (cartPrices.inStorePrice != reviewedPrices.confirmedPrice) {
								cartPrices.setPriceChanged(true);
								cartPrices.inStorePrice = reviewedPrices.price;
								hasPriceError = true;
							}
							cartPrices.availableInStore = reviewedPrices.availableInStore;
						} else {
							if (cartPrices.rawPrice != reviewedPrices.rawPrice) {
								cartPrices.setPriceChanged(true);
								cartPrices.price = reviewedPrices.price;
								hasPriceError = true;
							}
							cartPrices.availableToShip = reviewedPrices.availableToShip;
						}
					}
				}
			}

			if (hasPriceError) {
				setOrderError(ErrorType.PRICE);
			}
		}
	}

	private enum ErrorType {
		POINTS, PICKUP, STOCK, PRICE, NONE, GENERAL, VERIFY, POBOX
	}

	private void setOrderError(ErrorType type) {
		// NONE hides the panel and restores the share button; every other type hides sharing and
		// shows a header and body, except POINTS, which shows only a header. GENERAL and any
		// unlisted type use the general texts.
		if (type == ErrorType.NONE) {
			findViewById(R.id.order_error).setVisibility(View.GONE);
			showHideShareButtonAsNeeded(true);
		} else {
			showHideShareButtonAsNeeded(false);
			findViewById(R.id.order_error).setVisibility(View.VISIBLE);
			findViewById(R.id.error_text_header).setVisibility(View.VISIBLE);
			findViewById(R.id.error_text_body).setVisibility(View.VISIBLE);
			switch (type) {
			case STOCK:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_stock_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_stock_body);
				break;
			case PICKUP:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_pickup_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_pickup_body);
				break;
			case PRICE:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_price_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_price_body);
				break;
			case VERIFY:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_verifying_your_order_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_verifying_your_order_body);
				break;
			case POINTS:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_points);
				findViewById(R.id.error_text_body).setVisibility(View.GONE);
				break;
			case POBOX:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_pobox_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_pobox_body);
				break;
			default:
				((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_general_header);
				((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_general_body);
				break;
			}
		}
	}

	private void setConfirmationMessage(String orderId) {
		// Reuses the error panel for the success message, swapping the warning image for the
		// complete image; the body is the message, a space, then the order id.
		findViewById(R.id.order_error).setVisibility(View.VISIBLE);
		findViewById(R.id.error_text_header).setVisibility(View.VISIBLE);
		findViewById(R.id.error_text_body).setVisibility(View.VISIBLE);

		((ImageView) findViewById(R.id.img_warning)).setImageResource(R.drawable.img_complete);
		((TextView) findViewById(R.id.error_text_header)).setText(R.string.confirmation_header);
		String message = getString(R.string.confirmation_body_ship);
		if (currentUser.getOrderInfo().isAnyInStorePickup()) {
			message = getString(R.string.confirmation_body_pickup);
		}
		((TextView) findViewById(R.id.error_text_body)).setText(message + OrderFlex.SPACE + orderId);
	}

	private void setOrderProgressBar(Boolean showProgress) {
		View order = findViewById(android.R.id.list);
		View progress = findViewById(R.id.order_progress_layout);

		// The list and the progress layout swap visibility, so only one is shown.
		if (showProgress) {
			order.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			order.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}

	private View getConfirmationAddressView(int title, String body) {
		// Inflated without a parent so it can be added as a list footer.
		View confirmationAddress = inflater.inflate(R.layout.confirmation_address, null);
		((TextView) confirmationAddress.findViewById(R.id.address_title)).setText(title);
		((TextView) confirmationAddress.findViewById(R.id.address_body)).setText(body);
		return confirmationAddress;
	}

	private View getEmailAddressView() {
		View emailAddressView = inflater.inflate(R.layout.order_email_footer, null);
		((TextView) emailAddressView.findViewById(R.id.email_body)).setText(currentUser.getOrderInfo().getEmail());
		return emailAddressView;
	}

	/**
	 * Result codes: 1 success, 0 authentication error, -1 network error or null response, -3
	 * server error. r starts at -1, so a null response counts as a network failure.
	 */
	private class FetchFromNetworkOrder extends AsyncTask<OrderParams, Void, OrderResults> {
		@Override
		protected OrderResults doInBackground(OrderParams... p) {
			OrderResults r = new OrderResults();
			r.result = -1L;
			try {
				JSONObject results = MobileRewards.data.fetchOrder(p[0].orderInfo);
				if (results != null) {
					r.result = 1L;
					r.orderInfo = results;
				}
			} catch (NetworkException e) {
				r.result = -1L;

				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			} catch (AuthenticationException e) {
				r.result = 0L;
			} catch (ServerException e) {
				r.result = -3L;
			}
			return r;
		}

		@Override
		protected void onPostExecute(OrderResults result) {
			if (result.result == 1L) {
				setOrderProgressBar(false);
				int errorCode = -1;
				try {
					// A response without "ec" keeps -1 and is treated as a failed order.
					errorCode = result.orderInfo.getInt("ec");
				} catch (JSONException e) {
					// A missing error code is treated as an error (-1).
				}

				// Only error code 0 confirms; any other code shows the general error and lets the
				// user submit again.
				if (errorCode == 0) {
					showConfirmation(result.orderInfo);
				} else {
					setOrderError(ErrorType.GENERAL);
					actionButton.setEnabled(true);
				}
			}

			// On an authentication error the screen finishes without re-enabling submitting.
			if (result.result == 0L) {
				onAuthenitcationError();
				finish();
			}

			if (result.result == -1L) {
				setOrderProgressBar(false);
				networkErrorNotice();
				actionButton.setEnabled(true);
			}

			if (result.result == -3L) {
				setOrderProgressBar(false);
				serverErrorNotice();
				actionButton.setEnabled(true);
			}

			// Back and the edit button are unblocked whatever the outcome.
			dontAllowBackExit = false;
			Button b = (Button) findViewById(R.id.cart_edit_button);
			b.setEnabled(true);
		}

	}

	private class OrderParams {
		OrderInfo orderInfo = null;
	}

	private class OrderResults {
		JSONObject orderInfo = null;
		long result = -1L;
	}

	/**
	 * Validates the order with the same result codes as FetchFromNetworkOrder. On success r is
	 * replaced by the returned object, whose own result field decides the outcome; on an exception
	 * the pre-built r carries the code.
	 */
	private class FetchFromNetwork extends AsyncTask<ValidateOrderParams, Void, ValidateOrderResults> {
		@Override
		protected ValidateOrderResults doInBackground(ValidateOrderParams... p) {
			ValidateOrderResults r = new ValidateOrderResults();
			r.result = -1L;
			try {
				r = MobileRewards.data.fetchValidateOrder(p[0].orderInfo);
			} catch (NetworkException e) {
				r.result = -1L;

				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			} catch (AuthenticationException e) {
				r.result = 0L;
			} catch (ServerException e) {
				r.result = -3L;
			}
			return r;
		}

		@Override
		protected void onPostExecute(ValidateOrderResults result) {
			// On success the progress view is hidden, the results are applied, the footer is
			// refreshed and a review page view is queued.
			if (result.result == 1L) {
				setOrderProgressBar(false);
				checkValidateOrderResults(result);
				footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);

				queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, false));
			}

			if (result.result == 0L) {
				onAuthenitcationError();
				finish();
			}

			// Network and server errors leave the order shown with submitting still disabled.
			if (result.result == -1L) {
				setOrderProgressBar(false);
				networkErrorNotice();
			}

			if (result.result == -3L) {
				setOrderProgressBar(false);
				serverErrorNotice();
			}
		}
	}

	private class ValidateOrderParams {
		OrderInfo orderInfo = null;
	}
}
