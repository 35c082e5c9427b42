/*
 * Robolectric tests walk orders through the checkout screens against the API server, then compare
 * the server's points and orders with what the app shows. A test fills the cart with shop, reaches
 * the delivery options with checkout, picks shipping with shipAll, confirms the address with
 * proceed, waits with review and places the order with submit. hand carries each finished child
 * screen's result back to the screen that started it before the flow goes on. Cart, user and
 * configuration live in static fields of MobileRewards, which the tests read and change directly.
 * Plain HTTP helpers call the server outside the app, to spend points from another session and to
 * look up short links.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.dialog.AddressResolution;
import com.b2s.mobile.android.rewards.model.Product;
import com.galsavik.redeem.Harness;

import stub.api.ApiServer;

/**
 * Checkout and sharing a purchase. Orders are placed as dave, whose balance no
 * other test reads; balances are checked as changes.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

	/**
	 * A new process has a new LocalBroadcastManager: the one kept from an earlier test still holds
	 * the receiver of that test's login screen, which is never destroyed, and it takes the login
	 * screen's updates.
	 */
	@Test
	public void placesShippedOrderWithECard() throws Exception {
		long before = Harness.server().getPoints("dave");
		NewHome home = shop("dave", "dave123", "1001", "3001");
		home.onCart(null);
		Cart cart = Harness.next(home, Cart.class);
		// Starting checkout from the cart leads to the electronic delivery notice, which shows the
		// account's e-mail for the e-card.
		cart.findViewById(R.id.action_button).performClick();

		ElectronicDeliveryNotice notice = Harness.next(cart, ElectronicDeliveryNotice.class);
		assertEquals("dave@example.com", Harness.text(notice, R.id.checkout_electronic_email));
		notice.findViewById(R.id.checkout_electronic_proceed).performClick();
		CheckoutFlex options = Harness.next(notice, CheckoutFlex.class);
		options.findViewById(R.id.shipping).performClick();

		OrderFlex order = Harness.next(options, OrderFlex.class);
		// OrderFlex opens Address by itself, prefilled from the account.
		Address address = Harness.next(order, Address.class);
		assertEquals("135 Hudson St", Harness.text(address, R.id.address_address_one));
		proceed(address, order);
		review(order);
		// the network fails at the first submit, and the order can be submitted again
		ApiServer down = ApiServer.start(0);
		String gone = down.getBaseURL();
		down.stop();
		pointNetworkAt(gone);
		// The confirmation is accepted as in submit, but the failure shows a toast and leaves the
		// submit button enabled so the order can be sent again.
		order.findViewById(R.id.action_button).performClick();
		((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the network notice", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith("The network is not available"));
		assertTrue(order.findViewById(R.id.action_button).isEnabled());
		pointNetworkAt(Harness.server().getBaseURL());
		submit(order);

		// The debit is the sum of the two line prices, 12,000 + 2,500 = 14,500 points, so a
		// balance of 20,000 would fall to 5,500.
		long total = 12000 + 2500;
		assertEquals(before - total, Harness.server().getPoints("dave"));
		List<JSONObject> orders = Harness.server().getOrders("dave");
		// The confirmation body must end with the oid of the last order the server holds for the
		// account, which is the one just placed.
		assertTrue(Harness.text(order, R.id.error_text_body).endsWith(orders.get(orders.size() - 1).getString("oid")));
		assertEquals(0, MobileRewards.currentCart.size());
		// %,d groups digits with the default locale's separator, for example 5500 as 5,500 Points
		// in an English locale, matching the balance label.
		assertEquals(String.format("%,d Points", before - total), Harness.text(order, R.id.balance_text));
	}

	@Test
	public void refusesUnknownAddressOffersFixAndReportsTooFewPoints() throws Exception {
		OrderFlex order = shipAll(checkout(shop("bob", "bob123", "1001")));
		Address address = Harness.next(order, Address.class);

		((TextView) address.findViewById(R.id.address_zip)).setText("99999");
		// A ZIP the server cannot match brings up the resolution dialog with no suggested address;
		// cancelling it keeps Address open for editing.
		AddressResolution unknown = addressDialog(address);
		assertEquals(View.GONE, unknown.findViewById(R.id.dialog_address_resolution_mel).getVisibility());
		unknown.findViewById(R.id.dialog_address_resolution_cancel).performClick();
		assertFalse(address.isFinishing());

		((TextView) address.findViewById(R.id.address_zip)).setText("07030");
		((TextView) address.findViewById(R.id.address_city)).setText("Hobokn");
		// A known ZIP with a misspelled city makes the dialog offer the corrected address. Tapping
		// that finishes Address and writes the corrected city into the current user's order info.
		AddressResolution fix = addressDialog(address);
		assertTrue(((TextView) fix.findViewById(R.id.dialog_address_resolution_mel)).getText().toString().contains("Hoboken, NJ 07030"));
		fix.findViewById(R.id.dialog_address_resolution_mel).performClick();
		Harness.waitFor("the fixed address", address::isFinishing);
		assertEquals("Hoboken", MobileRewards.currentUser.getOrderInfo().getCity());
		hand(address, order);

		// The order check then fails on points: the points error header shows and submit stays
		// disabled.
		review(order);
		assertEquals(order.getString(R.string.error_points), Harness.text(order, R.id.error_text_header));
		assertFalse(order.findViewById(R.id.action_button).isEnabled());
	}

	@Test
	public void picksUpALineAtAStoreFromTheListAtTheCurrentInStorePrice() throws Exception {
		long before = Harness.server().getPoints("dave");
		NewHome home = shop("dave", "dave123", "1001");
		// the cart was filled before the in-store price went up to 11,500
		MobileRewards.currentCart.get("1001").inStorePrice = 11000;
		CheckoutFlex options = checkout(home);
		options.findViewById(R.id.flex).performClick();
		OrderFlex order = Harness.next(options, OrderFlex.class);

		// The change button on the first line opens a choice dialog whose first item leads to the
		// store list. The first store row there is the expected nearest store, and its
		// availability button picks it and finishes StoreList, whose result hand returns to
		// OrderFlex.
		row((ListView) order.findViewById(android.R.id.list), 0).findViewById(R.id.address_button_change).performClick();
		shadowOf((AlertDialog) Harness.dialog()).clickOnItem(0);
		StoreList stores = Harness.next(order, StoreList.class);
		View nearest = row((ListView) stores.findViewById(android.R.id.list), 0);
		assertEquals("Hudson Square Store", ((TextView) nearest.findViewById(R.id.store_name)).getText().toString());
		nearest.findViewById(R.id.product_avail_button).performClick();
		hand(stores, order);

		proceed(Harness.next(order, Address.class), order);
		// The review flags the price change with the price error header yet still lets the order
		// be placed; the debit is the current 11,500, not the 11,000 stored in the cart.
		review(order);
		assertEquals(order.getString(R.string.error_price_header), Harness.text(order, R.id.error_text_header));
		submit(order);
		assertEquals(before - 11500, Harness.server().getPoints("dave"));
		assertEquals(String.format("%,d Points", before - 11500), Harness.text(order, R.id.balance_text));
	}

	@Test
	public void reportsMissingStock() throws Exception {
		NewHome home = shop("dave", "dave123", "3001");
		// the card was sold as a mailed card when it went into the cart
		Product card = MobileRewards.currentCart.get("3001");
		// The cart now claims the card ships and has no e-delivery, which the order check must
		// catch.
		card.availableElectronic = false;
		card.availableToShip = true;
		OrderFlex order = shipAll(checkout(home));
		proceed(Harness.next(order, Address.class), order);
		review(order);
		assertEquals(order.getString(R.string.error_stock_header), Harness.text(order, R.id.error_text_header));
		assertFalse(order.findViewById(R.id.action_button).isEnabled());
		// The order check rewrote the cart's own Product object, turning e-delivery back on.
		assertTrue(card.availableElectronic);
	}

	@Test
	public void olderCheckoutAndOrderScreensPlaceAnOrder() throws Exception {
		long before = Harness.server().getPoints("dave");
		NewHome home = shop("dave", "dave123", "2002");
		home.onCart(null);
		Cart cart = Harness.next(home, Cart.class);
		// creates the order as the cart's checkout button does
		cart.findViewById(R.id.action_button).performClick();
		// Checkout is built directly with an intent from the cart rather than taken with
		// Harness.next.
		Checkout checkout = Robolectric.buildActivity(Checkout.class, new Intent(cart, Checkout.class)).setup().get();
		checkout.findViewById(R.id.checkout_address_button).performClick();

		Order order = Harness.next(checkout, Order.class);
		proceed(Harness.next(order, Address.class), order);
		// Order is not an OrderFlex, so review cannot be used here; the wait is only for submit to
		// become enabled.
		Harness.waitFor("the order check", () -> order.findViewById(R.id.action_button).isEnabled());
		submit(order);
		assertEquals(before - 4500, Harness.server().getPoints("dave"));
		assertEquals(0, MobileRewards.currentCart.size());
	}

	@Test
	public void sharesThePurchaseThroughAShortLink() throws Exception {
		// A package-manager entry for a compose activity that accepts text/plain ACTION_SEND gives
		// the share dialog a target to list; its first row is tapped later.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		packages.addIntentFilterForActivity(mail, send);

		OrderFlex order = shipAll(checkout(shop("dave", "dave123", "1002")));
		proceed(Harness.next(order, Address.class), order);
		review(order);
		submit(order);
		Product speaker = (Product) ((ListView) order.findViewById(android.R.id.list)).getItemAtPosition(0);
		// GalsaVik's config does not enable sharing, so its button stays hidden: open the dialog as the button would
		order.onShare(order.findViewById(R.id.img_share));
		ListView targets = (ListView) Harness.dialog().findViewById(R.id.share_list);
		targets.performItemClick(row(targets, 0), 0, 0);

		// The share intent can start after the tap's own work, so the wait only peeks, leaving
		// getNextStartedActivity to take it.
		Harness.waitFor("the share", () -> shadowOf(order).peekNextStartedActivity() != null);
		Intent shared = shadowOf(order).getNextStartedActivity();
		assertEquals(mail, shared.getComponent());
		assertEquals(MobileRewards.globalApplicationConfig.getOtherMessage(speaker, null), shared.getStringExtra(Intent.EXTRA_TEXT));
		// The shared link is the product's shareURL with ZID and TID parameters appended, and the
		// server must hold a short code that redirects to exactly that.
		assertTrue(hasShortLinkTo(speaker.shareURL + "&ZID=a&TID=r"));
	}

	/** After the app's own order the next screen refreshes the points, which also shows points spent elsewhere. */
	@Test
	public void nextScreenAfterAnOrderShowsPointsSpentElsewhere() throws Exception {
		OrderFlex order = shipAll(checkout(shop("dave", "dave123", "1002")));
		proceed(Harness.next(order, Address.class), order);
		review(order);
		// The other session orders after the review but before submit, so the server's final
		// balance holds both debits.
		spendElsewhere("dave", "dave123", "2002");
		submit(order);
		long left = Harness.server().getPoints("dave");
		order.onHome(null);
		NewHome home = Harness.next(order, NewHome.class);
		// Home is read only once the user object holds the server's balance, which includes the
		// outside order.
		Harness.waitFor("the refreshed points", () -> MobileRewards.currentUser.getBalance() == left);
		home.onAccount(null);
		assertEquals(String.format("%,d", left), Harness.text(Harness.next(home, Account.class), R.id.account_balance));
	}

	/** Rebuilds the network on the endpoint, keeping the session, as Config does. */
	private static void pointNetworkAt(String directory) {
		MobileRewards.getAppSettings().setDirectory(directory);
		// The directory is set first, so initNetwork builds the network from the updated settings.
		MobileRewards.initNetwork(RuntimeEnvironment.getApplication());
	}

	/** Another session of the user, as on another device, orders the product at the stand-in server. */
	private static void spendElsewhere(String user, String password, String productId) throws Exception {
		String base = Harness.server().getBaseURL();
		// The login reply's auth object carries the token at, which the order body sends back. The
		// query values are appended unencoded, so they must be URL-safe.
		JSONObject auth = post(base + "/m/a/login?ak=" + MobileRewards.getAppSettings().getRegistrationCode()
				+ "&acct=" + user + "&pw=" + password, "").getJSONObject("auth");
		JSONObject ord = new JSONObject().put("at", auth.getString("at")).put("fn", "Dave").put("ln", "Dunn")
				.put("addr1", "135 Hudson St").put("city", "New York").put("st", "NY").put("z5", "10013")
				.put("itms", new JSONArray().put(new JSONObject().put("pid", productId).put("qty", 1)));
		// The order reply's ec must be 0, or the test fails here.
		assertEquals(0, post(base + "/m/o/order", new JSONObject().put("ord", ord).toString()).getJSONObject("ord").getInt("ec"));
	}

	/**
	 * setDoOutput makes HttpURLConnection send a POST. The body is written as UTF-8 and the whole
	 * response is parsed as one JSON object; an error status makes getInputStream throw, which
	 * ends the test.
	 */
	private static JSONObject post(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Whether the server has made a short link that leads to the URL. */
	private static boolean hasShortLinkTo(String url) throws Exception {
		// Codes are tried from 1 upward in base 36, so 1 to 35 read as 1–9 and a–z, and 36 reads
		// as 10. The first code that does not answer with a 302 ends the search as not found, so
		// codes must run without gaps from 1. Redirects are not followed, so the Location header
		// can be read.
		for (int code = 1;; code++) {
			HttpURLConnection link = (HttpURLConnection) new URL(Harness.server().getBaseURL() + "/s/" + Integer.toString(code, 36)).openConnection();
			link.setInstanceFollowRedirects(false);
			if (link.getResponseCode() != 302) {
				return false;
			} else if (url.equals(link.getHeaderField("Location"))) {
				return true;
			}
		}
	}

	/** Logs the user in from the launcher and adds the products from their detail screens; returns Home. */
	static NewHome shop(String user, String password, String... productIds) throws Exception {
		// Each product gets its own ItemDetail built from the launch intent. The wait for its cart
		// button covers the product loading, and the click puts the product in
		// MobileRewards.currentCart.
		LoginRegistration login = Harness.loginScreen();
		Harness.typeLogin(login, user, password);
		NewHome home = Harness.next(login, NewHome.class);
		for (String productId : productIds) {
			ItemDetail detail = Robolectric.buildActivity(ItemDetail.class,
					ItemDetail.launchItemDetail(home, productId, null, "search")).setup().get();
			View button = detail.findViewById(R.id.cart_action_button);
			Harness.waitFor("the product " + productId, button::isShown);
			button.performClick();
		}
		return home;
	}

	/** From Home to the delivery options, past the electronic delivery notice if it shows. */
	static CheckoutFlex checkout(NewHome home) {
		home.onCart(null);
		Cart cart = Harness.next(home, Cart.class);
		cart.findViewById(R.id.action_button).performClick();
		ElectronicDeliveryNotice notice = Harness.next(cart, ElectronicDeliveryNotice.class);
		// A notice that is already finishing is not clicked; either way, CheckoutFlex is taken as
		// the next screen.
		if (!notice.isFinishing()) {
			notice.findViewById(R.id.checkout_electronic_proceed).performClick();
		}
		return Harness.next(notice, CheckoutFlex.class);
	}

	/**
	 * Chooses shipping on the delivery options and returns the OrderFlex that choice starts.
	 */
	static OrderFlex shipAll(CheckoutFlex options) {
		options.findViewById(R.id.shipping).performClick();
		return Harness.next(options, OrderFlex.class);
	}

	/** Confirms the address as given (the e-mail typed again), and hands it back once it is checked. */
	static void proceed(Address address, Activity order) {
		((TextView) address.findViewById(R.id.address_email_retype)).setText(Harness.text(address, R.id.address_email));
		// The retyped e-mail was copied from the e-mail field so the two match. onProceed then
		// runs the address check, and Address finishing marks it as passed.
		address.onProceed(null);
		Harness.waitFor("the address check", address::isFinishing);
		hand(address, order);
	}

	/**
	 * Like proceed, but for an address that is refused or corrected: it waits until the shown
	 * dialog is an AddressResolution and returns it.
	 */
	static AddressResolution addressDialog(Address address) {
		((TextView) address.findViewById(R.id.address_email_retype)).setText(Harness.text(address, R.id.address_email));
		address.onProceed(null);
		Harness.waitFor("the address dialog", () -> Harness.dialog() instanceof AddressResolution && Harness.dialog().isShowing());
		return (AddressResolution) Harness.dialog();
	}

	/** Waits for the order check: submit enabled, or an error shown. */
	static void review(OrderFlex order) {
		Harness.waitFor("the order check", () -> order.findViewById(R.id.action_button).isEnabled()
				|| order.findViewById(R.id.order_error).getVisibility() == View.VISIBLE);
	}

	/** Submits the order, says yes, and waits for the confirmation with its order id. */
	static void submit(Activity order) {
		order.findViewById(R.id.action_button).performClick();
		((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the confirmation", () -> Harness.text(order, R.id.error_text_body).contains("B2S"));
	}

	/** Hands the result the finished activity set back to the activity that started it for one. */
	static void hand(Activity child, Activity parent) {
		// receiveResult passes the child's launch intent with its result code and data, as the
		// parent's onActivityResult would get them, so the child should have set its result first.
		ShadowActivity shadow = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** The list's row view at the position, once the list has laid it out. */
	static View row(ListView list, int position) {
		// Each poll measures the list at exactly 480 pixels wide and at most 800 tall, lays it
		// out, then checks the child count. A row beyond what fits in that height stays off screen
		// and is never returned.
		Harness.waitFor("row " + position, () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
			return list.getChildCount() > position;
		});
		return list.getChildAt(position);
	}

}
