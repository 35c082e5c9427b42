/*
 * Runs the last checkout step: it reviews the order, submits it, and then shows the confirmation.
 * setupOrder reads the current user's OrderInfo and opens a sub-screen for the first missing piece
 * (shipping options, store, pickup details or shipping address). It runs again on each OK result
 * until every piece is set. checkOrder then attaches the address footers and validates the order
 * in the background, and checkValidateOrderResults either applies the confirmed prices or shows an
 * error panel. Submitting goes through a confirm dialog and a second background task. On success,
 * showConfirmation charges the points, clears the shared cart and order info, and closes the
 * earlier checkout screens, or defers that to onResume while this screen is in the background.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.b2s.mobile.android.rewards.adapter.OrderProductListAdapter;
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

/**
 * Holds its state in the shared MobileRewards statics and the user's OrderInfo, so each change
 * here is seen by the other checkout screens.
 */
public final class Order extends AuthenticatedActivity {

    /**
     * Error codes returned by order validation, matched against getErrorCode() in
     * checkValidateOrderResults; a code not matched there takes the success path.
     */
    public static final int ORDER_VALIDATE_ERROR_PRODUCT_MISSING = 50300;

    public static final int ORDER_VALIDATE_ERROR_INSUFFICIENT_POINTS = 50100;

    public static final int ORDER_VALIDATE_AUTHENTICATION_ERROR = 1000;

    private static final int ORDER_VALIDATE_ERROR_API = 10021;

    public static final int ORDER_VALIDATE_ERROR_INVALID_ORDER = 50000;

    public static final int ORDER_VALIDATE_ERROR_VAR_ERROR = 70000;

    public static final int ORDER_VALIDATE_ERROR_POBOX = 60300;

    public static final int ORDER_VALIDATE_ERROR_MISSING_FIELD = 10020;

    /**
     * Request codes given to startActivityForResult by the askFor methods; onActivityResult
     * switches on them to decide which OrderInfo flag the returned result sets.
     */
    public static final int CHOOSE_SHIPPING_OPTIONS = 0;

    public static final int CHOOSE_SHIPPING_ADDRESS = 1;

    public static final int CHOOSE_STORE = 2;

    public static final int CHOOSE_PICKUP_ADDRESS = 3;

    /**
     * Tag put on the repurposed cart edit button after confirmation, so onShippingFAQ can pick the
     * document for in-store orders.
     */
    private static final String TAG_FAQ_INSTORE = "INSTORE";

    /**
     * Bundle key for closePreviousScreens; concatenating the Class object gives its toString,
     * "class " plus the full class name, followed by the suffix.
     */
    private static String CLOSE_PREVIOUS_SCREENS = Order.class + "ClosePreviousScreens";

    private static final String SPACE = " ";

    /**
     * Captured once when the activity is constructed, so the screen works on the user object that
     * was current at that moment.
     */
    private User currentUser = MobileRewards.currentUser;

    /**
     * Backs the product rows of the list; the address views are added as list footers, not as
     * adapter items.
     */
    private OrderProductListAdapter orderListAdapater = null;

    private ListView list = null;
    private Button actionButton = null;
    private FooterController footerController = null;

    private LayoutInflater inflater;

    // true while the order is being submitted,
    // will prevent the user from exiting this screen until
    // we know the true status of the order
    private boolean dontAllowBackExit = false;

    /**
     * Footer views built by the latest setupOrder run, kept so the next run can remove them and
     * setAddressChangeButtons can reach their change buttons.
     */
    private List<View> addressList = new ArrayList<View>();

    /**
     * Pending request to close the earlier checkout screens; it is set when the order completes
     * while this screen is paused, and it survives recreation through the saved state.
     */
    private boolean closePreviousScreens = false;
    /**
     * True between onPause and onResume; scheduleClosureOfPreviousSteps reads it to choose between
     * closing now and deferring.
     */
    private boolean isScreenInBackground = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the activity is already finishing after super.onCreate, no views are built and no
        // sub-screen is opened.
        if (!isFinishing()) {
            setContentView(R.layout.order);

            // Restores a closure that was deferred before the activity was recreated; onResume
            // then performs it.
            if (savedInstanceState != null) {
                closePreviousScreens = savedInstanceState.getBoolean(CLOSE_PREVIOUS_SCREENS);
            }

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            footerController = new FooterController(findViewById(R.id.cart_footer));

            View bread = findViewById(R.id.order_breadcrumbs);
            Breadcrumbs breadcrumbs = null;
            if (bread != null && bread instanceof com.b2s.mobile.android.rewards.control.interfaces.Breadcrumbs) {
                breadcrumbs = (Breadcrumbs) bread;
                breadcrumbs.setMode(1);
            }

            // The list copies the cart's Product references, so the price and availability changes
            // that determineDiscountAndPrices writes into cart products show up in these rows.
            orderListAdapater = new OrderProductListAdapter(this, R.layout.product_row,
                    new ArrayList<Product>(MobileRewards.currentCart.values()));
            // Tells the adapter to show in-store prices when the order is a pickup order.
            orderListAdapater.setDisplayInStorePrices(currentUser.getOrderInfo().isInStorePickup());

            list = (ListView) findViewById(android.R.id.list);
            list.setFooterDividersEnabled(false);

            actionButton = (Button) findViewById(R.id.action_button);

            footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);
            // The share button starts out visible; it is hidden whenever an error panel is shown
            // and shown again when the error is cleared.
            showHideShareButtonAsNeeded(true);

            // This can open a sub-screen right away, and the review is then completed in
            // onActivityResult.
            setupOrder();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScreenInBackground = false;

        // Performs the closure that scheduleClosureOfPreviousSteps deferred, then clears the flag
        // so it runs once only.
        if (closePreviousScreens) {
            closeDeliveryOptions();
            closeElectronicDeliveryNotice();
            closePreviousScreens = false;
        }
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause, so any completion that arrives after this point
        // defers the closure.
        isScreenInBackground = true;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the pending closure flag if the system destroys and rebuilds this activity before
        // it resumes.
        outState.putBoolean(CLOSE_PREVIOUS_SCREENS, closePreviousScreens);
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns the review screen into a confirmation screen after the server accepts the order, then
     * resets the shared checkout state. The steps that read OrderInfo or the cart run before the
     * cart is replaced and the order info is set to null, because they depend on those objects:
     * the FAQ tag, the confirmation message, the balance and the analytics.
     */
    public void showConfirmation(JSONObject orderInfo) {

        String orderId = null;
        try {
            // If "oid" is missing, orderId stays null, and null is what the analytics call and the
            // confirmation text receive.
            orderId = orderInfo.getString("oid");
        } catch (JSONException e) {
            // silent failure, the order id stays empty
        }

        ((TextView) findViewById(R.id.order_title)).setText(R.string.confirmation_title);

        setConfirmationMessage(orderId);

        View bread = findViewById(R.id.order_breadcrumbs);
        if (bread != null && bread instanceof Breadcrumbs) {
            Breadcrumbs breadcrumbs = (Breadcrumbs) bread;
            breadcrumbs.setMode(2);
        } else if (bread != null && bread instanceof ImageView) {
            ImageView breadcrumbs = (ImageView) bread;
            breadcrumbs.setImageResource(R.drawable.img_breadcrumb_confirm);
        }

        // Hides the change buttons on the address footers, because the delivery details can no
        // longer be edited.
        setAddressChangeButtons(false);

        // Reuses the cart edit button as a FAQ link; it is enabled here because onProcessOrder
        // disabled it.
        Button b = (Button) findViewById(R.id.cart_edit_button);
        b.setText(R.string.order_confirmation_order_faq);
        b.setEnabled(true);

        // The tag records the pickup mode now, since the order info is cleared below and
        // onShippingFAQ runs later.
        if (currentUser.getOrderInfo().isInStorePickup()) {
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
        // Deducts the order's points locally; for example, a balance of 5000 and cart points of
        // 1200 leave 3800.
        currentUser.setBalance(currentUser.getBalance() - currentUser.getOrderInfo().getCartPointsSmart());
        footerController.refreshFooter(FooterController.FooterMode.COMFIRMATION);

        // Closes Checkout and ElectronicDeliveryNotice, or defers that to onResume if this screen
        // is paused.
        scheduleClosureOfPreviousSteps();
        // Must run before the cart and order info are reset below, because it reads both.
        queueAnalytics(Analytics.checkoutFinal(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart,
                orderId));

        // clear the cart after the order is processed
        MobileRewards.currentCart = new Cart();

        // clear the order info so that when we launch an order again it is not loaded
        currentUser.setOrderInfo(null);
        APIController.resetPointsCheck();

        // Persists the emptied cart and the cleared order info so that a restart does not reload
        // the finished order.
        MobileRewards.saveCurrentCart();
        MobileRewards.saveCurrentUserIfAllowed();
    }

    private void onShippingFAQ(View v) {
        Intent intent;
        // The tag set in showConfirmation selects the document: TAG_FAQ_INSTORE gets one argument,
        // and any other tag gets the other.
        if (v.getTag().equals(TAG_FAQ_INSTORE)) {
            intent = ShippingFAQ.launchDocument(this, 1);
        } else {
            intent = ShippingFAQ.launchDocument(this, 0);
        }
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pattern for each request code: on RESULT_OK, set the flag and rebuild with
        // setupOrder; on cancel, finish only if the flag was never set, so cancelling a change to
        // a value already chosen keeps the review open.
        switch (requestCode) {
            case (CHOOSE_SHIPPING_OPTIONS): {
                if (resultCode == Activity.RESULT_OK) {
                    currentUser.getOrderInfo().setShippingOptionsSet(true);
                    MobileRewards.saveCurrentUserIfAllowed();
                    setupOrder();
                } else {
                    // finish activity if no shipping options are set
                    if (!currentUser.getOrderInfo().isShippingOptionsSet()) {
                        finish();
                    }
                }
                break;
            }
            case (CHOOSE_SHIPPING_ADDRESS): {
                if (resultCode == Activity.RESULT_OK) {
                    currentUser.getOrderInfo().setShippingSet(true);
                    MobileRewards.saveCurrentUserIfAllowed();
                    setupOrder();
                } else {
                    // finish activity if no shipping address is set
                    if (!currentUser.getOrderInfo().isShippingSet()) {
                        finish();
                    }
                }
                break;
            }
            case (CHOOSE_STORE): {
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK, StoreList must return an intent with a Serializable "STORE"
                    // extra; it becomes the order's store address.
                    currentUser.getOrderInfo().setStoreAddress((Store) data.getExtras().getSerializable("STORE"));
                    currentUser.getOrderInfo().setStoreSelected(true);
                    MobileRewards.saveCurrentUserIfAllowed();
                    setupOrder();
                } else {
                    // finish activity if no store is set as there is no default
                    if (!currentUser.getOrderInfo().isStoreSelected()) {
                        finish();
                    }
                }
                break;
            }
            case (CHOOSE_PICKUP_ADDRESS): {
                if (resultCode == Activity.RESULT_OK) {
                    // Pickup details share the shippingSet flag with the shipping address; unlike
                    // the other cases, this case does not call saveCurrentUserIfAllowed.
                    currentUser.getOrderInfo().setShippingSet(true);
                    setupOrder();
                } else {
                    // finish activity if no pickup information is set
                    if (!currentUser.getOrderInfo().isShippingSet()) {
                        finish();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the search UI on this screen.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    // ---------------
    // BUTTONS
    // ---------------

    /**
     * Shares the order, showing a speed bump first if the configuration asks for it
     */
    public void onShare(View view) {
        // The global configuration decides whether a warning dialog comes before the share dialog.
        if (MobileRewards.globalApplicationConfig.isSpeedBumpOnShare()) {
            showSpeedBump(view);
        } else {
            continueShare();
        }
    }

    private void continueShare() {

        Product productOne = null;

        // With exactly one product, the share points at that product; with zero or several,
        // ShareDialog receives null.
        if (orderListAdapater.getCount() == 1) {
            productOne = orderListAdapater.getItem(0);
        }

        // if only one product is in the cart, do a share
        // deeper linked to that product
        ShareDialog shareDialog = new ShareDialog(this, productOne);
        shareDialog.show();
    }

    public void onDeliveryOptions(View v) {
        // Finishing this screen returns to the delivery options screen below it in the back stack.
        finish();
    }

    @Override
    public void onBackPressed() {
        // While an order submission is in flight, Back is swallowed;
        // FetchFromNetworkOrder.onPostExecute clears the flag.
        if (!dontAllowBackExit) {
            super.onBackPressed();
        }
    }

    public void showConfirmProcessOrder(View v) {
        // Asks before submitting; only the positive button calls onProcessOrder, and "no" just
        // dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Submit").setMessage("Would you like to submit your order?");
        builder = builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onProcessOrder();
            }
        });

        builder = builder.setNegativeButton(R.string.no, null);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it cannot start a search while the
                // dialog is up; all other keys pass through.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && 0 == event.getRepeatCount()) {
                    return true;
                } else {
                    return false;
                }
            }

        });
        builder.setCancelable(true);
        builder.show();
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
     * Submits the validated order. It locks the screen (progress bar, disabled buttons, blocked
     * Back) until FetchFromNetworkOrder reports a result.
     */
    public void onProcessOrder() {
        setOrderProgressBar(true);
        setOrderError(ErrorType.NONE);

        // disables selecting the action button again on purpose
        actionButton.setEnabled(false);
        // The order info is passed by reference to the background task, which reads it off the UI
        // thread.
        OrderParams p = new OrderParams();
        p.orderInfo = currentUser.getOrderInfo();

        // we need to disable the back exit as we are launching
        // a waiting/progress bar, there is a chance that the
        // user could still exit depending on the response.
        dontAllowBackExit = true;

        // The cart edit button is also disabled so the user cannot leave by editing the cart
        // during submission.
        Button b = (Button) findViewById(R.id.cart_edit_button);
        b.setEnabled(false);

        FetchFromNetworkOrder fetch = new FetchFromNetworkOrder();
        // The task is registered through watchAsyncTask before it is executed.
        watchAsyncTask(fetch);
        fetch.execute(p);
    }

    public void onEditCart(View v) {
        // Closes the delivery screens before finishing, so the user lands back on the cart, not on
        // an earlier checkout step.
        closeDeliveryOptions();
        closeElectronicDeliveryNotice();
        finish();
    }

    // ----------------
    // ----------------
    // HELPERS
    // ----------------
    // ----------------

    private void showHideShareButtonAsNeeded(boolean visible) {
        View share = findViewById(R.id.img_share);

        // The button is visible only when the configuration enables sharing and the caller asks
        // for it.
        if (MobileRewards.globalApplicationConfig.shareEnabled() && visible) {
            share.setVisibility(View.VISIBLE);
        } else {
            share.setVisibility(View.GONE);
        }
    }

    private void setAddressChangeButtons(boolean enableButtons) {
        for (View v : addressList) {
            Button button = (Button) v.findViewById(R.id.address_button_change);
            // Footers that lack a change button, such as the legal footer, are skipped.
            if (button != null) {
                if (enableButtons) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Closes the previous checkout steps, or defers it to onResume if this screen is in the background
     */
    private void scheduleClosureOfPreviousSteps() {
        // Deferring keeps the closing intents from being started while this screen is paused;
        // onResume performs them instead.
        if (isScreenInBackground) {
            // Don't close previous steps right now if the screen is in background.
            // Let's save that for later
            closePreviousScreens = true;
            return;
        }

        closeDeliveryOptions();
        closeElectronicDeliveryNotice();
    }

    private void closeDeliveryOptions() {
        // REORDER_TO_FRONT with SINGLE_TOP sends the close action to the existing Checkout
        // instance instead of creating a new one.
        Intent closeThis = new Intent(this, Checkout.class);
        closeThis.setAction(Checkout.INTENT_CLOSE);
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
        // The result comes back as CHOOSE_SHIPPING_OPTIONS and decides the shipping-options flag.
        Intent openThis = new Intent(this, Checkout.class);
        startActivityForResult(openThis, CHOOSE_SHIPPING_OPTIONS);
    }

    private void askForShippingAddress() {
        Intent openThis = new Intent(this, Address.class);
        // Address serves both shipping and pickup details; the intent action tells it which one to
        // collect.
        openThis.setAction(Address.INTENT_SHIP_ACTION);
        startActivityForResult(openThis, CHOOSE_SHIPPING_ADDRESS);
    }

    private void askForPickupAddress() {
        Intent openThis = new Intent(this, Address.class);
        // Returns under CHOOSE_PICKUP_ADDRESS, which sets the shared shippingSet flag on OK.
        openThis.setAction(Address.INTENT_INSTORE_ACTION);
        startActivityForResult(openThis, CHOOSE_PICKUP_ADDRESS);
    }

    private void askForStore() {
        // Returns the chosen Store in the result under CHOOSE_STORE.
        Intent openThis = new Intent(this, StoreList.class);
        startActivityForResult(openThis, CHOOSE_STORE);
    }

    /**
     * Builds the address footers, asking for any missing delivery information first
     */
    private void setupOrder() {
        // setupOrder runs again after every sub-screen result, so old footers are removed first;
        // otherwise each pass would add duplicate address blocks.
        for (View v : addressList) {
            list.removeFooterView(v);
        }
        addressList.clear();

        // The email footer is built for any cart with electronic delivery, before any of the
        // delivery checks.
        if (MobileRewards.currentCart.hasAnyElectronicDelivery()) {
            addressList.add(getEmailAddressView());
        }

        // The steps run in a fixed order: shipping options first, then the store and pickup
        // details for pickup, or the shipping address for delivery. Each missing step opens its
        // sub-screen and stops this pass.
        if (!currentUser.getOrderInfo().isShippingOptionsSet()) {
            askForShippingOptions();
        } else {
            if (currentUser.getOrderInfo().isInStorePickup()) {
                // The early return leaves the footers unattached and skips validation until
                // onActivityResult calls setupOrder again.
                if (!currentUser.getOrderInfo().isStoreSelected()) {
                    askForStore();
                    return;
                }
                // getStoreDisplay is called on the store address, so a selected store is expected
                // to have its address set.
                View storeAddress = getConfirmationAddressView(R.string.store_location_title, currentUser.getOrderInfo().getStoreAddress().getStoreDisplay());
                Button button = (Button) storeAddress.findViewById(R.id.address_button_change);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, true));
                        askForStore();
                    }
                });
                addressList.add(storeAddress);

                // Pickup contact details are tracked by the same shippingSet flag that delivery
                // orders use.
                if (!currentUser.getOrderInfo().isShippingSet()) {
                    askForPickupAddress();
                    return;
                }
                View pickupInformation = getConfirmationAddressView(R.string.pickup_information_title, currentUser.getOrderInfo()
                        .getNameProfileAddressEmailDisplay());
                Button button1 = (Button) pickupInformation.findViewById(R.id.address_button_change);

                // The configuration decides whether pickup details can be changed from this
                // screen; otherwise the change button is hidden.
                if (MobileRewards.globalApplicationConfig.AllowCustomPickUpAddress()) {
                    button1.setVisibility(View.VISIBLE);
                    button1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, true));

                            askForPickupAddress();
                        }
                    });
                } else {
                    button1.setVisibility(View.GONE);
                }

                addressList.add(pickupInformation);
            } else {
                if (!currentUser.getOrderInfo().isShippingSet()) {
                    askForShippingAddress();
                    return;
                }

                View shippingInformation;
                // An all-electronic cart has no physical delivery, so the same details are titled
                // as contact information instead of a shipping address.
                if (MobileRewards.currentCart.isAllElectronicDelivery()) {
                    shippingInformation = getConfirmationAddressView(R.string.contact_info_title, currentUser.getOrderInfo()
                            .getNameProfileAddressEmailDisplay());
                } else {
                    shippingInformation = getConfirmationAddressView(R.string.shipping_address_title, currentUser.getOrderInfo()
                            .getNameProfileAddressEmailDisplay());
                }

                Button button = (Button) shippingInformation.findViewById(R.id.address_button_change);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, true));
                        askForShippingAddress();
                    }
                });
                addressList.add(shippingInformation);
            }

            // The legal footer is optional; when the configuration gives none, no footer is added.
            View legalFooter = MobileRewards.globalApplicationConfig.getLegalFooter(this);
            if (legalFooter != null) {
                addressList.add(MobileRewards.globalApplicationConfig.getLegalFooter(this));
            }

            // Both branches above return early unless shippingSet is true, so validation starts
            // once every step is complete, with a non-null store address also required for pickup.
            if (currentUser.getOrderInfo() != null) {
                if (currentUser.getOrderInfo().isInStorePickup() && currentUser.getOrderInfo().getStoreAddress() != null
                        && currentUser.getOrderInfo().isShippingSet()) {
                    checkOrder(addressList);
                } else if (currentUser.getOrderInfo().isShippingSet()) {
                    checkOrder(addressList);
                }
            }
        }
    }

    /**
     * Carries the order info into FetchFromNetworkOrder.
     */
    private class OrderParams {
        OrderInfo orderInfo = null;
    }

    /**
     * result codes: 1 means a JSON reply arrived, 0 an authentication failure, -1 a network
     * failure or no reply, and -3 a server error.
     */
    private class OrderResults {
        JSONObject orderInfo = null;
        long result = -1;
    }

    /**
     * Submits the order off the UI thread and maps its outcome onto the OrderResults codes.
     */
    private class FetchFromNetworkOrder extends AsyncTask<OrderParams, Void, OrderResults> {

        @Override
        protected OrderResults doInBackground(OrderParams... params) {
            OrderResults r = new OrderResults();
            r.result = -1;

            try {
                JSONObject json = MobileRewards.data.fetchOrder(params[0].orderInfo);
                // A null reply leaves the result at -1, so it is reported like a network error.
                if (json != null) {
                    r.result = 1;
                    r.orderInfo = json;
                }
            } catch (NetworkException e) {
                r.result = -1;
                if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
                    e.printStackTrace();
                }
            } catch (AuthenticationException e) {
                // The same codes, including 0 and -3, come back from FetchFromNetwork, and both
                // onPostExecute methods handle them alike.
                r.result = 0;
            } catch (ServerException e) {
                r.result = -3;
            }
            return r;
        }

        @Override
        protected void onPostExecute(OrderResults result) {
            // A reply counts as an accepted order only when its "ec" field is 0.
            if (result.result == 1) {
                setOrderProgressBar(false);
                // If "ec" is absent or not an int, -1 remains, so the general error is shown and
                // the button comes back for a retry.
                int errorCode = -1;
                try {
                    errorCode = result.orderInfo.getInt("ec");
                } catch (JSONException e) {
                    // silently fail
                }
                if (errorCode == 0) {
                    showConfirmation(result.orderInfo);
                } else {
                    setOrderError(ErrorType.GENERAL);
                    actionButton.setEnabled(true);
                }
            }

            // On an authentication failure the screen is left through finish, so the progress bar
            // is not reset.
            if (result.result == 0) {
                onAuthenitcationError();
                finish();
            }

            if (result.result == -1) {
                setOrderProgressBar(false);
                networkErrorNotice();
            }

            if (result.result == -3) {
                setOrderProgressBar(false);
                serverErrorNotice();
            }

            // Runs for every outcome, so Back works again once the submission is resolved.
            dontAllowBackExit = false;

            // Re-enabled on every path; after a confirmation this is the FAQ button set up in
            // showConfirmation.
            Button b = (Button) findViewById(R.id.cart_edit_button);
            b.setEnabled(true);
        }
    }

    // adds the footers to the list and starts validating the order with the server
    private void checkOrder(List<View> footerList) {

        // Footers are added with a null data object and isSelectable false, so taps on them do not
        // select list rows; their own buttons still work.
        for (View v : footerList) {
            list.addFooterView(v, null, false);
        }
        // The adapter is set after the footers are added, so the list shows the product rows
        // followed by the address views.
        list.setAdapter(orderListAdapater);

        // Hides the list behind the progress layout and clears any earlier error until validation
        // returns.
        setOrderProgressBar(true);
        setOrderError(ErrorType.NONE);

        // disables selecting the action button again on purpose
        actionButton.setEnabled(false);
        ValidateOrderParams p = new ValidateOrderParams();
        p.orderInfo = currentUser.getOrderInfo();

        FetchFromNetwork fetch = new FetchFromNetwork();
        watchAsyncTask(fetch);
        fetch.execute(p);
    }

    private class ValidateOrderParams {
        OrderInfo orderInfo = null;
    }

    // ----------------
    // ----------------
    // ----------------
    // NETWORKING
    // ----------------
    // ----------------
    // ----------------

    private class FetchFromNetwork extends AsyncTask<ValidateOrderParams, Void, ValidateOrderResults> {

        @Override
        protected ValidateOrderResults doInBackground(ValidateOrderParams... params) {
            ValidateOrderResults r = new ValidateOrderResults();
            r.result = -1;

            try {
                // On an exception r is still the object created above, so the catch blocks set its
                // result code; on success the returned object replaces it, with its own result.
                r = MobileRewards.data.fetchValidateOrder(params[0].orderInfo);
            } catch (NetworkException e) {
                r.result = -1;
                if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
                    e.printStackTrace();
                }
            } catch (AuthenticationException e) {
                r.result = 0;
            } catch (ServerException e) {
                r.result = -3;
            }
            return r;
        }

        @Override
        protected void onPostExecute(ValidateOrderResults result) {
            // Only result 1 reaches the error-code check; the other codes report the failure and
            // leave the action button disabled.
            if (result.result == 1) {
                setOrderProgressBar(false);
                // This can show an error panel or enable the action button, depending on the
                // validation error code.
                checkValidateOrderResults(result);
                footerController.refreshFooter(FooterController.FooterMode.CHECKOUT);

                // The false argument separates this post-validation page view from the ones queued
                // by the change buttons, which pass true.
                queueAnalytics(Analytics.reviewOrderPageView(MobileRewards.currentUser.getOrderInfo(), MobileRewards.currentCart, false));
            }

            if (result.result == 0) {
                onAuthenitcationError();
                finish();
            }

            if (result.result == -1) {
                setOrderProgressBar(false);
                networkErrorNotice();
            }

            if (result.result == -3) {
                setOrderProgressBar(false);
                serverErrorNotice();
            }
        }
    }

    /**
     * Maps the validated order's error code onto the screen. Only the default branch enables the
     * action button, so every matched error leaves submission blocked after checkOrder disabled
     * it.
     */
    public void checkValidateOrderResults(ValidateOrderResults results) {

        OrderInfo orderInfoResponse = results.validatedOrderInfo;
        List<Product> validatedProductList = results.validatedProductInfo;

        // ORDER_VALIDATE_ERROR_VAR_ERROR has no case here, so that code takes the default branch.
        switch (orderInfoResponse.getErrorCode()) {
            case (ORDER_VALIDATE_AUTHENTICATION_ERROR):
                onAuthenitcationError();
                finish();
                break;
            case (ORDER_VALIDATE_ERROR_MISSING_FIELD):
                setOrderError(ErrorType.VERIFY);
                break;
            case (ORDER_VALIDATE_ERROR_API):
                setOrderError(ErrorType.GENERAL);
                break;
            case (ORDER_VALIDATE_ERROR_INVALID_ORDER):
                setOrderError(ErrorType.GENERAL);
                break;
            case (ORDER_VALIDATE_ERROR_INSUFFICIENT_POINTS):
                // the user does not have enough points for this order
                setOrderError(ErrorType.POINTS);
                break;
            case (ORDER_VALIDATE_ERROR_PRODUCT_MISSING):
                // the products we are trying to order are unavailable
                if (currentUser.getOrderInfo().isInStorePickup()) {
                    setOrderError(ErrorType.PICKUP);
                } else {
                    setOrderError(ErrorType.STOCK);
                }
                // Marks the unavailable items in the shared cart using the server's product list.
                MobileRewards.currentCart.updateAvailability(validatedProductList);
                break;
            case (ORDER_VALIDATE_ERROR_POBOX):
                // orders cannot be sent to pobox
                setOrderError(ErrorType.POBOX);
                break;
            default:
                // The default branch applies confirmed prices, total and discount, then enables
                // the action button, even when determineDiscountAndPrices has just shown the
                // price-change error.
                determineDiscountAndPrices(validatedProductList, currentUser.getOrderInfo().isInStorePickup());
                currentUser.getOrderInfo().setTotal(orderInfoResponse.getTotal());
                int discount = orderInfoResponse.getDiscount();
                currentUser.getOrderInfo().setDiscount(discount);

                MobileRewards.saveCurrentUserIfAllowed();

                // checkOrder left the action button disabled; this is the only place where
                // validation enables it again.
                actionButton.setEnabled(true);
                break;
        }
    }

    /**
     * Merges the server-validated products into the cart products, matching them by productId and
     * updating them in place. A null list leaves the cart untouched and shows no error.
     */
    private void determineDiscountAndPrices(List<Product> reviewedProductList, boolean isPickup) {
        if (reviewedProductList != null) {
            boolean hasPriceError = false;
            Collection<Product> productList = MobileRewards.currentCart.values();

            // Every cart product is compared with every validated product, so a product missing
            // from the server list keeps its old price and availability.
            for (Product c : productList) {
                for (Product n : reviewedProductList) {
                    if (c.productId.equals(n.productId)) {
                        if (isPickup) {
                            // Pickup compares the cart's in-store price with the confirmed price,
                            // and writes the validated price and in-store availability back into
                            // the cart product.
                            if (c.inStorePrice != n.confirmedPrice) {
                                c.setPriceChanged(true);
                                c.inStorePrice = n.price;
                                hasPriceError = true;
                            }
                            c.availableInStore = n.availableInStore;
                        } else {
                            // Delivery compares raw prices; for example, a cart rawPrice of 500
                            // against a validated 450 marks the product changed, copies the
                            // validated price and raises the PRICE error.
                            if (c.rawPrice != n.rawPrice) {
                                c.setPriceChanged(true);
                                c.price = n.price;
                                hasPriceError = true;
                            }
                            c.availableToShip = n.availableToShip;
                        }
                    }
                }
            }

            // One PRICE error is shown for the whole cart, however many products changed.
            if (hasPriceError) {
                setOrderError(ErrorType.PRICE);
            }
        }
    }

    // ----------------
    // ERROR HELPER
    // ----------------

    private enum ErrorType {
        POINTS,
        PICKUP,
        STOCK,
        PRICE,
        NONE,
        GENERAL,
        VERIFY,
        POBOX
    };

    private void setOrderError(ErrorType type) {
        // NONE hides the panel and shows the share button again, subject to the configuration.
        if (type == ErrorType.NONE) {
            findViewById(R.id.order_error).setVisibility(View.GONE);
            showHideShareButtonAsNeeded(true);
        } else {
            // Sharing is hidden while any error is shown.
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
                    // The points error has only a header, so the body line is hidden.
                    findViewById(R.id.error_text_body).setVisibility(View.GONE);
                    break;
                case POBOX:
                    ((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_pobox_header);
                    ((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_pobox_body);
                    break;
                // GENERAL and any other type show the general texts.
                case GENERAL:
                default:
                    ((TextView) findViewById(R.id.error_text_header)).setText(R.string.error_general_header);
                    ((TextView) findViewById(R.id.error_text_body)).setText(R.string.error_general_body);
                    break;
            }
        }
    }

    /**
     * Reuses the error panel for the success message, so the same header and body views carry the
     * confirmation text.
     */
    private void setConfirmationMessage(String orderId) {
        findViewById(R.id.order_error).setVisibility(View.VISIBLE);
        findViewById(R.id.error_text_header).setVisibility(View.VISIBLE);
        findViewById(R.id.error_text_body).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.img_warning)).setImageResource(R.drawable.img_complete);

        ((TextView) findViewById(R.id.error_text_header)).setText(R.string.confirmation_header);
        // The body ends with a space and the order id; the pickup variant of the text is used for
        // in-store orders.
        String message = getString(R.string.confirmation_body_ship);
        if (currentUser.getOrderInfo().isInStorePickup()) {
            message = getString(R.string.confirmation_body_pickup);
        }

        ((TextView) findViewById(R.id.error_text_body)).setText(message + SPACE + orderId);
    }

    // ----------------
    // ----------------
    // VIEW HELPERS
    // ----------------
    // ----------------

    /**
     * Shows or hides the progress bar depending on the order status
     */
    private void setOrderProgressBar(Boolean showProgress) {
        // Progress and the list swap places: one is visible while the other is gone.
        View order = findViewById(android.R.id.list);
        View progress = findViewById(R.id.order_progress_layout);

        if (showProgress) {
            order.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            order.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    private View getConfirmationAddressView(int title, String body) {
        // Inflated without a parent, so the view can be added to the ListView as a footer; the
        // title is a string resource id.
        View confirmationAddress = inflater.inflate(R.layout.confirmation_address, null);

        ((TextView) confirmationAddress.findViewById(R.id.address_title)).setText(title);
        ((TextView) confirmationAddress.findViewById(R.id.address_body)).setText(body);

        return confirmationAddress;
    }

    private View getEmailAddressView() {
        // Footer showing the order's email, added in setupOrder for carts with electronic
        // delivery.
        View emailAddressView = inflater.inflate(R.layout.order_email_footer, null);

        ((TextView) emailAddressView.findViewById(R.id.email_body)).setText(currentUser.getOrderInfo().getEmail());

        return emailAddressView;
    }

}
