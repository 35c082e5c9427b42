/*
 * Lets the user choose in-store pickup or shipping for the current cart, then opens the order
 * screen. Each onResume reads the cart's availability checks and does one of four things: lets the
 * toggle decide, locks the toggle to one mode, goes straight to the order screen for an
 * all-electronic cart, or shows a conflict dialog. inStoreMode and shippingMode rebuild the
 * visible controls and write the pickup flag to the current user's order info, saving the user
 * when allowed. They rely on the views bound in onCreate and on a non-null order info. The
 * activity finishes itself whenever it receives an intent whose action is INTENT_CLOSE.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs;
import com.b2s.mobile.android.util.Log;

/**
 * Allows user to select what shipping method to use, Pick Up or Shipping 
 */
public class Checkout extends AuthenticatedActivity {

	/**
	 * String.valueOf on a Class yields its "class ..." form, so the action is unique to this
	 * class. handleIntent uses it to close this screen, and closeElectronicDeliveryNotice sends
	 * the same action to ElectronicDeliveryNotice.
	 */
	public static final String INTENT_CLOSE = String.valueOf(Checkout.class) + ".CLOSE";

	private FooterController footerController = null;

	private ToggleButton toggleInStoreOrShipping = null;
	/**
	 * Cached so that repeated onResume calls reshow one dialog instance rather than building a new
	 * one each time.
	 */
	private AlertDialog conflictMessage = null;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MobileRewards", "STARTING NEW CHECKOUT ACTIVITY");

		// Runs before setContentView, so a close intent finishes the activity without inflating
		// the layout, and the isFinishing check below then skips all view setup.
		handleIntent(getIntent());
		if (!isFinishing()) {
			setContentView(R.layout.checkout);

			footerController = new FooterController(findViewById(R.id.cart_footer));

			toggleInStoreOrShipping = (ToggleButton) findViewById(R.id.checkout_instore_options);
			// Checked means in-store pickup and unchecked means shipping; onShippingFAQ, the
			// address button and openOrderConfirmation all read the toggle with the same meaning.
			toggleInStoreOrShipping.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ToggleButton button = (ToggleButton) v;
					if (button.isChecked()) {
						inStoreMode();
					} else {
						shippingMode();
					}
				}
			});

			CheckBox agreeCheckbox = (CheckBox) findViewById(R.id.checkout_instore_option_terms_agree);
			// Rerunning inStoreMode on every tick shows or hides the store location button, which
			// appears only while the terms box is checked.
			agreeCheckbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					inStoreMode();
				}
			});

			Button addressButton = (Button) findViewById(R.id.checkout_address_button);
			addressButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The mode methods set the button's text, but the action is chosen from the
					// toggle state at the moment of the click.
					if (toggleInStoreOrShipping.isChecked()) {
						selectStore();
					} else {
						selectAddress();
					}
				}
			});

			// hide the place order button
			View placeOrderButton = findViewById(R.id.action_button);
			if (placeOrderButton != null) {
				placeOrderButton.setVisibility(View.GONE);
			}

			View breadcrumbs = findViewById(R.id.checkout_breadcrumbs);
			if (breadcrumbs != null && breadcrumbs instanceof Breadcrumbs) {
				((Breadcrumbs) breadcrumbs).setMode(0);
			}

		}

	}

	/**
	 * management of external PopUp FAQs.
	 */
	public void onShippingFAQ(View v) {
		Intent intent;
		if (toggleInStoreOrShipping.isChecked()) {
			// Argument 1 is paired with the in-store FAQ and 0 with the shipping FAQ, matching
			// onInStoreFAQ and onShippingFAQ in CheckoutFlex.
			intent = ShippingFAQ.launchDocument(this, 1);
		} else {
			intent = ShippingFAQ.launchDocument(this, 0);
		}
		startActivity(intent);
	}
	
	/**
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false blocks search on this screen.
		return false;
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls see this newest intent rather than the one that
		// launched the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Log.d("MobileRewards", "NEW INTENT NEW INTENT");

		// Calling equals on the constant tolerates an intent with a null action.
		if (INTENT_CLOSE.equals(intent.getAction())) {
			Log.d("MobileRewards", "CLOSING CHECKOUT ACTIVITY MESSAGE");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			
			// Determine if any in-store deliveries are in Cart: display in-store UI
			// Determine if any delivery options are available - 
			// if shipment is not available use in-store pick up constrained UI
			// if in-store pick up is not available use shipping constrained UI

			TextView priceWarning = (TextView) findViewById(R.id.checkout_instore_option_price_warning);
			priceWarning.setText("Cart total may change if you select to pick up items in a store.");

			// Decision table: pickup and shipping both possible lets the toggle decide. Shipping
			// only locks shipping, and pickup only locks pickup. Neither, but all electronic, goes
			// to the order screen and finishes. Anything else shows the conflict dialog.
			if (!MobileRewards.currentCart.isAllAvailableInStore()) {
				if (MobileRewards.currentCart.isAllAvailableToShip()) {
					forcedShippingMode();
				} else if (MobileRewards.currentCart.isAllElectronicDelivery()) {
					// Forcing shipping first leaves the toggle unchecked, so openOrderConfirmation
					// records pickup as false.
					forcedShippingMode();
					openOrderConfirmation();
					finish();
				} else {
					showInvalidCartShippingCombinationDialog();
				}
			} else {
				if (MobileRewards.currentCart.isAllAvailableToShip()) {
					// if toggle is put in 'checked' state during restart
					if (toggleInStoreOrShipping.isChecked()) {
						inStoreMode();
					} else {
						shippingMode();
					}
				} else {
					forcedPickUpMode();
				}
			}
	
			// Queued on every resume that passed the finishing check, including the electronic
			// branch that has just called finish.
			queueAnalytics(Analytics.checkoutPageView(MobileRewards.currentCart));
			
		}
	}

	/**
	 * Shows the shipping conflict dialog, creating it on first use.
	 */
	private void showInvalidCartShippingCombinationDialog() {
		if (conflictMessage == null) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle("Shipping Conflict");
			alertDialogBuilder = alertDialogBuilder.setNegativeButton("Return to Cart", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onInvalidCartShippingCombinationDialogCancel();
				}
			});
			alertDialogBuilder = alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onInvalidCartShippingCombinationDialogCancel();
				}
			});
			// show() returns the created dialog, which is kept for later resumes.
			conflictMessage = alertDialogBuilder.setMessage(R.string.cart_conflicting_shipping_msg).show();
		} else {
			// Guards against calling show on a dialog that is already on screen.
			if (!conflictMessage.isShowing()) {
				conflictMessage.show();
			}
		}
	}

	/**
	 * Both the Return to Cart button and cancelling the dialog run this, closing the electronic
	 * delivery notice and then this screen.
	 */
	private void onInvalidCartShippingCombinationDialogCancel() {
		closeElectronicDeliveryNotice();
		finish();
	}

	/**
	 * Jump out to CLOSE the electronic delivery notice activity. 
	 */
	private void closeElectronicDeliveryNotice() {
		Intent closeThis = new Intent(this, ElectronicDeliveryNotice.class);
		closeThis.setAction(INTENT_CLOSE);
		// REORDER_TO_FRONT brings an already running ElectronicDeliveryNotice forward instead of
		// creating another, so the close action reaches that instance.
		closeThis.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(closeThis);
	}

	/**
	 * prepares window for 'In Store' options.
	 */
	private void inStoreMode() {
		footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);

		TextView terms = (TextView) findViewById(R.id.checkout_instore_option_terms);
		terms.setVisibility(View.VISIBLE);

		CheckBox agreeCheckbox = (CheckBox) findViewById(R.id.checkout_instore_option_terms_agree);
		agreeCheckbox.setVisibility(View.VISIBLE);

		TextView termsWarning = (TextView) findViewById(R.id.checkout_instore_option_terms_warning);
		termsWarning.setVisibility(View.VISIBLE);

		TextView shippingFaq = (TextView) findViewById(R.id.shipping_faq);
		shippingFaq.setText(getResources().getText(R.string.view_instore_faq));

		// Pickup is recorded and the store button shown only after the terms are accepted; while
		// unchecked, the order's pickup flag is left as it was.
		if (agreeCheckbox.isChecked()) {
			Button addressButton = (Button) findViewById(R.id.checkout_address_button);
			addressButton.setText("Select Store Location");
			addressButton.setVisibility(View.VISIBLE);
			
			MobileRewards.currentUser.getOrderInfo().setInStorePickup(true);
			// save user if allowed
			MobileRewards.saveCurrentUserIfAllowed();
		} else {
			termsWarning.setVisibility(View.VISIBLE);

			Button addressButton = (Button) findViewById(R.id.checkout_address_button);
			addressButton.setVisibility(View.GONE);
		}

	}

	/**
	 * prepares window for 'Shipping' options.
	 */
	private void shippingMode() {
		footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);

		TextView terms = (TextView) findViewById(R.id.checkout_instore_option_terms);
		terms.setVisibility(View.GONE);

		CheckBox agreeCheckbox = (CheckBox) findViewById(R.id.checkout_instore_option_terms_agree);
		agreeCheckbox.setVisibility(View.GONE);

		Button addressButton = (Button) findViewById(R.id.checkout_address_button);
		addressButton.setText("Set Shipping Address");
		addressButton.setVisibility(View.VISIBLE);

		TextView shippingFaq = (TextView) findViewById(R.id.shipping_faq);
		shippingFaq.setText(getResources().getText(R.string.view_shipping_faq));

		TextView termsWarning = (TextView) findViewById(R.id.checkout_instore_option_terms_warning);
		// INVISIBLE rather than GONE keeps the warning's space, so the layout does not shift
		// between modes.
		termsWarning.setVisibility(View.INVISIBLE);

		MobileRewards.currentUser.getOrderInfo().setInStorePickup(false);
		// save user if allowed
		MobileRewards.saveCurrentUserIfAllowed();
	}

	
	/**
	 * configures window to force 'Shipping' methods; due to issues with shopping cart.
	 */
	private void forcedShippingMode() {
		TextView priceWarning = (TextView) findViewById(R.id.checkout_instore_option_price_warning);
		priceWarning.setText("One or more of your items is not available for in-store pickup.  All items in this order must be shipped.");
		// setChecked does not fire the click listener, so shippingMode is called explicitly;
		// disabling the toggle locks the choice.
		toggleInStoreOrShipping.setChecked(false);
		toggleInStoreOrShipping.setEnabled(false);
		shippingMode();
	}

	/**
	 * configures window to force 'In Store' Pick Up; due to issues with shopping cart.
	 */
	private void forcedPickUpMode() {
		TextView priceWarning = (TextView) findViewById(R.id.checkout_instore_option_price_warning);
		priceWarning.setText("One or more of your items is not available to be shipped.  All items in this order must be picked up in-store.");
		// As in forcedShippingMode, the state is set directly and inStoreMode applies it, which
		// still requires the terms box before the store button appears.
		toggleInStoreOrShipping.setChecked(true);
		toggleInStoreOrShipping.setEnabled(false);
		inStoreMode();
	}

	/**
	 * Update order and open the order confirmation for store selection
	 */
	private void selectStore() {
		// Resets both the store and shipping flags on the order before the order screen is
		// reopened.
		MobileRewards.currentUser.getOrderInfo().setStoreSelected(false);
		MobileRewards.currentUser.getOrderInfo().setShippingSet(false);
		// save user if allowed
		MobileRewards.saveCurrentUserIfAllowed();
		openOrderConfirmation();
	}

	/**
	 * Update order and open the order confirmation for address input
	 */
	private void selectAddress() {
		MobileRewards.currentUser.getOrderInfo().setShippingSet(false);
		// save user if allowed
		MobileRewards.saveCurrentUserIfAllowed();
		openOrderConfirmation();
	}

	/**
	 * Stores the chosen delivery method on the order and opens the order screen.
	 */
	private void openOrderConfirmation() {
		// The pickup flag always follows the toggle here, overriding whatever the mode methods
		// stored earlier.
		MobileRewards.currentUser.getOrderInfo().setInStorePickup(toggleInStoreOrShipping.isChecked());
		MobileRewards.currentUser.getOrderInfo().setShippingOptionsSet(true);
		// save user if allowed
		MobileRewards.saveCurrentUserIfAllowed();
		Intent openThis = new Intent(this, Order.class);
		startActivity(openThis);
	}

}
