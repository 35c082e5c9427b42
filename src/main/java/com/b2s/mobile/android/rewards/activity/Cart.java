package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.CartProductListAdapter;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.model.Product;

import java.util.ArrayList;

/**
 * Activity that displays items in the user have added to his cart. 
 */
public final class Cart extends AuthenticatedActivity {

	private static final int CONTEXT_MENU_ITEM_DETAIL = Menu.FIRST;
	private static final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;

	/**
	 * Message codes read by refreshHandler; the adapter is given that handler when it is built in
	 * onResume.
	 */
	public static final int SHOW_FOOTER = 2;
	public static final int UPDATE_FOOTER = 1;
	public static final int HIDE_FOOTER = 3;

	private boolean cartEditMode = false;
	private CartProductListAdapter productListAdapter = null;
	private ListView list = null;
	private FooterController footerController = null;
	private InputMethodManager imm = null;
	private Button editDoneButton = null;
	private Button checkoutButton = null;


	/**
	 * A Handler built with no looper argument binds to the thread that creates it, here the UI
	 * thread, so footer and button updates posted through it touch views safely.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After a quantity change the totals are redrawn, then setButtonStatus runs, which
			// also leaves edit mode if the cart became empty.
			if (msg.what == UPDATE_FOOTER) {
				// refresh footer to adjust quantities
				footerController.refreshFooter(FooterController.FooterMode.CART);
				// setButtonStatus
				setButtonStatus();
			} else if (msg.what == SHOW_FOOTER) {
				footerController.showFooter();
			} else if (msg.what == HIDE_FOOTER) {
				footerController.hideFooter();
			}
		}

	};

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are only set up when the activity is not finishing; onResume checks the same flag,
		// so the fields are null only when neither runs.
		if (!isFinishing()) {
			setContentView(R.layout.cart);

			editDoneButton = (Button) findViewById(R.id.cart_edit_button);
			checkoutButton = (Button) findViewById(R.id.action_button);

			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			TextView featuredItemsText = (TextView) this.findViewById(R.id.featured_items_text);
			featuredItemsText.setText(getResources().getString(R.string.cart_header));

			list = (ListView) findViewById(R.id.featured_list);

			footerController = new FooterController(findViewById(R.id.cart_footer));

			// Set row click handler
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					onItemDetail(position);
				}
			});
			list.setItemsCanFocus(true);
			registerForContextMenu(list);

			configureActionBar(ActionBarType.SECOND_LINE_CART);

			TextView emptyText = (TextView) findViewById(R.id.empty_text);
			emptyText.setText(getResources().getString(R.string.empty_cart_text));
			emptyText.setVisibility(View.VISIBLE);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.home_progress_bar);
			progressBar.setVisibility(View.GONE);
			
			// Only the flag is restored here; the edit UI is applied in onResume once the adapter
			// exists.
			if (savedInstanceState != null) {
				cartEditMode = savedInstanceState.getBoolean("cartEditMode");
			}
			
		}

	}

	@Override
	protected void onPause() {
	    super.onPause();
	    // The adapter is null until the first onResume, so a pause before that has no picker to
	    // close.
	    if (productListAdapter != null) {
	    	productListAdapter.closeNumberPickerDialog();
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// If user had started editing cart and for some reason application decides to call onResume directly 
			// (ex. multitasking) then the user should still be in cartEditMode

			setButtonStatus();

			// The adapter gets a new ArrayList copy of the cart values on every resume, so changes
			// made on other screens show up, and the list never shares the cart's own collection.
			productListAdapter = new CartProductListAdapter(this, R.layout.product_row, new ArrayList<Product>(MobileRewards.currentCart.values()), refreshHandler);

			list.setAdapter(productListAdapter);

			// refresh footers
			footerController.refreshFooter(FooterController.FooterMode.CART);

			// Tell the list view to redraw
			productListAdapter.notifyDataSetChanged();

			// System may be re-calling onResume due to re-orientation.
			// If orientation is changed while the cart is in edit mode, the cart should remain in editmode.
			// After we have refreshed the product list, set the cart to the correct mode.
			if (cartEditMode) {
				// refresh mode, regardless of current state
				cartEditMode = false;
				onCartEdit(editDoneButton);
			}
			
			// Logged on every resume, including returns from item detail.
			queueAnalytics(Analytics.cartPageView(MobileRewards.currentCart));
		}
	}

	/**
	 * Click handler for checkout.
	 */
	public void onCheckout(View v) {
		// If user hasn't validated their e-mail address and server has toggle that requires validation...
		if (!MobileRewards.getAppSettings().isValidation() && MobileRewards.globalApplicationConfig.requireValidEmailOnCheckout() && (!MobileRewards.currentUser.isValidEmail() || !MobileRewards.currentUser.isValidPhoneNumber())) {
			// If user does not have a valid email address, they cannot proceed to checkout.
			// Display a pop-up dialog informing the user of such.
			showInvalidEmailDialog();
		} else {
			// Otherwise... begin creating an order
			if(MobileRewards.currentUser.getOrderInfo() == null) {
				// An order is only created when none exists, so returning to checkout keeps
				// earlier delivery choices; the user is saved right after creation.
				MobileRewards.currentUser.createOrder();
				MobileRewards.saveCurrentUserIfAllowed();
			}
			
			// Checkout continues through ElectronicDeliveryNotice; Checkout later sends it
			// Checkout.INTENT_CLOSE to close it.
			Intent openThis = new Intent(this, ElectronicDeliveryNotice.class);
			startActivity(openThis);
		}
	}

	private void showInvalidEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_invalid_email_address_header);
		builder = builder.setMessage(R.string.invalid_email_address_cart_message).setPositiveButton(android.R.string.ok, null);
		builder.setCancelable(true);
		builder.show();
	}
	
	@Override
	public void onCart(View v) {
		// Cart view is already displayed, do nothing.
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, CONTEXT_MENU_ITEM_DETAIL, Menu.NONE, R.string.cart_context_item_detail);

		menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, R.string.cart_context_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu is registered on a ListView, so the info is an AdapterContextMenuInfo whose
		// position indexes the adapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		boolean handled = true;

		switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_DETAIL :
				onItemDetail(info.position);
				break;
			case CONTEXT_MENU_DELETE :

				productListAdapter.deleteItem(info.position);

				// Logged after the delete, so the event reflects the cart without the removed
				// item.
				queueAnalytics(Analytics.cartPageView(MobileRewards.currentCart, false, false, true));
				break;
			default :
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	public void onCartEdit(View view) {
		// When edit is clicked, set the cart edit state, hide keyboard and toggle text to done
		cartEditMode = !cartEditMode;
		
		// set cart according to state
		setCartState();

		// The button's window token is used to hide the keyboard left open by quantity editing.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		productListAdapter.setCartEdit(cartEditMode);
		productListAdapter.notifyDataSetChanged();

	}


	/**
	 * Updates the edit button, checkout button and footer for the current edit mode.
	 */
	private void setCartState() {
		if (cartEditMode) {
			editDoneButton.setText(R.string.done);
			checkoutButton.setEnabled(false);
			footerController.hideFooter();
		} else {
			editDoneButton.setText((R.string.order_edit_cart_button));
			// only enable if items are in cart
			if(MobileRewards.currentCart.size() != 0) {
				checkoutButton.setEnabled(true);
			}
			footerController.showFooter();
			// The cart is saved only when leaving edit mode, so quantity edits persist when Done
			// is pressed.
			MobileRewards.saveCurrentCart();
		}
	}

	/**
	 * Enables the buttons only when the cart has items, then applies the cart state.
	 */
	private void setButtonStatus() {
		if (MobileRewards.currentCart.size() == 0) {
			editDoneButton.setEnabled(false);
			checkoutButton.setEnabled(false);
			// Edit mode is forced off for an empty cart before setCartState runs, so it shows the
			// non-edit state.
			cartEditMode = false;
		} else {
			editDoneButton.setEnabled(true);
			checkoutButton.setEnabled(true);
		}
		
		setCartState();
	}

	private void onItemDetail(int position) {
		Product p = productListAdapter.getItem(position);
		// The position is an adapter index; "cart" is passed as the source screen.
		Intent itemDetailIntent = ItemDetail.launchItemDetail(this, p.productId, p.parentId, "cart");
		startActivity(itemDetailIntent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This key must match the one read in onCreate.
		outState.putBoolean("cartEditMode", cartEditMode);
		super.onSaveInstanceState(outState);
	}
	
}
