package com.b2s.mobile.android.rewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs;

/**
 * Allows user to select what shipping method to use, Flex Shopping Cart.
 */
public class CheckoutFlex extends AuthenticatedActivity {

	// Intent used to Close this activity.
	public static final String INTENT_CLOSE = String.valueOf(CheckoutFlex.class) + ".CLOSE";

	private FooterController footerController = null;

	private Button allInStore;
	private Button allShipped;
	private Button flexDelivery;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			// Unlike Checkout, the close intent is checked only after views are bound.
			setContentView(R.layout.checkout_flex);

			footerController = new FooterController(findViewById(R.id.cart_footer));

			View breadcrumbs = findViewById(R.id.checkout_breadcrumbs);
			if (breadcrumbs != null && breadcrumbs instanceof Breadcrumbs) {
				((Breadcrumbs) breadcrumbs).setMode(0);
			}

			allInStore = (Button) findViewById(R.id.instore);
			allShipped = (Button) findViewById(R.id.shipping);
			flexDelivery = (Button) findViewById(R.id.flex);

			// Finish if this activity was started with the close intent.
			handleIntent(getIntent());

		}
	}

	/**
	 * management of external PopUp 'SHIPPING' FAQs.
	 */
	public void onShippingFAQ(View v) {
		// 0 is the shipping document, as in Checkout.
		Intent intent = ShippingFAQ.launchDocument(this, 0);
		startActivity(intent);
	}

	/**
	 * management of external PopUp 'In Store' FAQs.
	 */
	public void onInStoreFAQ(View v) {
		// 1 is the in-store document, as in Checkout.
		Intent intent = ShippingFAQ.launchDocument(this, 1);
		startActivity(intent);
	}

	/**
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (INTENT_CLOSE.equals(intent.getAction())) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {

			checkDeliveryAvailability();

			queueAnalytics(Analytics.checkoutPageView(MobileRewards.currentCart));
		}
	}

	/**
	 * Determine if any in-store deliveries are in Cart: display in-store UI
	 * Determine if any delivery options are available -
	 * if shipment is not available use in-store pick up constrained UI
	 * if in-store pick up is not available use shipping constrained UI
	 * if all items are delivered electronically, go straight to order confirmation.
	 */
	private void checkDeliveryAvailability() {

		// enable all buttons: then disable based upon cart criteria
		enableAllButtons();

		// The flex button is never disabled here; only the single-method buttons follow the cart's
		// availability.
		if (!MobileRewards.currentCart.isAllAvailableInStore()) {
			if (MobileRewards.currentCart.isAllAvailableToShip()) {
				disableAllInStore();
			} else {
				disableAllInStore();
				disableAllToShip();
			}
		} else {
			// at this point all available in store... is shipping available
			if (!MobileRewards.currentCart.isAllAvailableToShip()) {
				disableAllToShip();
			}
		}

		// an electronic exceptional case; it will always be available by itself.
		if (MobileRewards.currentCart.isAllElectronicDelivery()) {
			onElectronicDelivery();
		}
	}

	private void onElectronicDelivery() {
		openOrderConfirmation(DELIVERY_OPTIONS.ALL_ELECTRONIC);
		// Finishing keeps Back from returning to a screen with nothing to choose.
		finish();
	}

	private void enableAllButtons() {
		allInStore.setEnabled(true);
		allShipped.setEnabled(true);
		flexDelivery.setEnabled(true);
	}

	private void disableAllInStore() {
		allInStore.setEnabled(false);
	}

	private void disableAllToShip() {
		allShipped.setEnabled(false);
	}

	/**
	 * User wants to deliver to single store
	 * 
	 * @param view
	 */
	public void onDeliverToOneStore(View view) {

		openOrderConfirmation(DELIVERY_OPTIONS.ALL_IN_STORE);

	}

	/**
	 * User wants to deliver to shipping address
	 * 
	 * @param view
	 */
	public void onDeliverToShipping(View view) {
		openOrderConfirmation(DELIVERY_OPTIONS.ALL_SHIPPED);
	}

	/**
	 * User wants to deliver to multiple stores/address
	 * 
	 * @param view
	 */
	public void onDeliverToMixed(View view) {
		openOrderConfirmation(DELIVERY_OPTIONS.FLEX_CART);
	}

	/**
	 * Must pass in a DELIVERY_OPTIONS enum to properly route the order.
	 * @param deliveryOptionSelected
	 */
	private void openOrderConfirmation(DELIVERY_OPTIONS deliveryOptionSelected) {

		// This flag is set before OrderFlex starts, whatever option is chosen.
		MobileRewards.currentUser.getOrderInfo().setShippingOptionsSet(true);

		Intent openThis = new Intent(this, OrderFlex.class);
		// The chosen option travels as the intent action; a null option matches none, so no action
		// is set.
		if (deliveryOptionSelected == DELIVERY_OPTIONS.ALL_IN_STORE) openThis.setAction(OrderFlex.INTENT_ALL_IN_STORE);
		if (deliveryOptionSelected == DELIVERY_OPTIONS.ALL_SHIPPED) openThis.setAction(OrderFlex.INTENT_ALL_SHIPPED);
		if (deliveryOptionSelected == DELIVERY_OPTIONS.FLEX_CART) openThis.setAction(OrderFlex.INTENT_FLEX);
		if (deliveryOptionSelected == DELIVERY_OPTIONS.ALL_ELECTRONIC) openThis.setAction(OrderFlex.INTENT_ALL_ELECTRONIC);
		startActivity(openThis);

	}

	public enum DELIVERY_OPTIONS {
		ALL_IN_STORE, ALL_SHIPPED, FLEX_CART, ALL_ELECTRONIC
	}
}
