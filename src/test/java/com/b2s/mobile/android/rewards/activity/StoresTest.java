/*
 * Covers the store finder reached from a product's detail screen and from in-store checkout. It
 * lists stores near the user's zip, a typed zip or the device location. It also covers the map of
 * those stores, the store detail with its directions link, and, for a cart, which items each store
 * holds before one is picked. assertRows flattens each list row to the visible texts of its fields
 * joined by spaces. search treats a changed screen title as the sign that new results arrived.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.StoreItemizedOverlay;
import com.galsavik.redeem.Harness;
import com.google.android.maps.MapView;

/**
 * Stores near a zip or here for a product or the whole cart, on the map, their
 * detail with directions, and which cart items a store holds. Alice's zip is 10001.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	@Test
	public void findsStoresNearAZipOrHereForAProduct() throws Exception {
		StoreList stores = storesFor("1001");
		Harness.waitFor("the stores", () -> Harness.text(stores, R.id.screen_title).equals("Stores near 10001"));
		// Rows come in distance order, and each row's availability reflects whether that store
		// holds the product.
		assertRows(stores, "Midtown Store 0.2 Available", "Hoboken Store 1.9 Not Available", "Hudson Square Store 2.1 Available");

		search(stores, R.id.store_search_button, "60601");
		assertRows(stores, "Loop Store 0.5 Available");
		search(stores, R.id.store_search_button, "94103");
		// A zip with no stores and a three-digit zip each put their message in the title.
		assertEquals("No results found.", Harness.text(stores, R.id.screen_title));
		search(stores, R.id.store_search_button, "100");
		assertEquals("The zipcode is invalid", Harness.text(stores, R.id.screen_title));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7445);
		here.setLongitude(-74.0324);
		// Simulates a network location fix. The wait makes sure the static whereAmI has taken it
		// before the location search runs with an empty zip.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
		Harness.waitFor("the location", () -> MobileRewards.whereAmI.getLatitude() != 0);
		search(stores, R.id.store_search_gps_button, "");
		assertEquals("Stores near your current location", Harness.text(stores, R.id.screen_title));
		// Distances are now measured from this point, so the order changes and the Hoboken store
		// comes first.
		assertRows(stores, "Hoboken Store 0.4 Not Available", "Midtown Store 2.0 Available", "Hudson Square Store 2.0 Available");
	}

	@Test
	public void mapPinOpensStoreDetailWithDirections() throws Exception {
		StoreList stores = storesFor("1001");
		CheckoutTest.row((ListView) stores.findViewById(android.R.id.list), 2);
		stores.findViewById(R.id.store_map_button).performClick();
		StoreMap map = Harness.next(stores, StoreMap.class);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		StoreItemizedOverlay pins = (StoreItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(3, pins.size());
		assertEquals("Hudson Square Store", pins.getItem(2).getTitle());
		// The point's latitude is in millionths of a degree (E6), so 40720800 is 40.7208, the
		// destination latitude in the directions URL below.
		assertEquals(40720800, pins.getItem(2).getPoint().getLatitudeE6());

		// After the pin tap, the map's first child is clicked, and that click opens the store
		// detail.
		pins.onTap(pins.getItem(2).getPoint(), mapView);
		mapView.getChildAt(0).performClick();
		StoreDetail detail = Harness.next(map, StoreDetail.class);
		assertEquals("Hudson Square Store", Harness.text(detail, R.id.store_name));
		assertEquals("Mon-Sun 10am-8pm", Harness.text(detail, R.id.store_hours));
		detail.findViewById(R.id.store_directions).performClick();
		Intent directions = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The directions are a view intent whose URL carries the store's coordinates as the
		// destination.
		assertEquals("http://maps.google.com/maps?daddr=40.7208,-74.009", directions.getDataString());
	}

	@Test
	public void showsWhichCartItemsAStoreHolds() throws Exception {
		NewHome home = CheckoutTest.shop("alice", "alice123", "1001", "1002");
		CheckoutFlex options = CheckoutTest.checkout(home);
		options.findViewById(R.id.instore).performClick();
		OrderFlex order = Harness.next(options, OrderFlex.class);
		StoreList stores = Harness.next(order, StoreList.class);
		// With two items in the cart, a store holding both shows Select, and the others show an
		// Availability button.
		assertEquals("Stores with both of your items", Harness.text(stores, R.id.featured_items_text));
		assertRows(stores, "Midtown Store 0.2 Available Select", "Hoboken Store 1.9 Availability", "Hudson Square Store 2.1 Availability");

		ListView list = (ListView) stores.findViewById(android.R.id.list);
		// The second row's Availability button lists, item by item, whether that store holds it.
		CheckoutTest.row(list, 1).findViewById(R.id.product_avail_button).performClick();
		StoreAvailability availability = Harness.next(stores, StoreAvailability.class);
		assertRows(availability, R.id.featured_list, new String[] {"Bluetooth Speaker Available In-Store", "Wireless Headphones Not Available In-Store"},
				R.id.product_name, R.id.product_avail);

		CheckoutTest.row(list, 0).findViewById(R.id.product_avail_button).performClick();
		CheckoutTest.hand(stores, order);
		// Picking the first row's store records store S100 on the order and starts the in-store
		// address screen.
		assertEquals("S100", MobileRewards.currentUser.getOrderInfo().getStoreAddress().getStoreId());
		assertEquals(Address.INTENT_INSTORE_ACTION, shadowOf(order).getNextStartedActivity().getAction());
	}

	/** Opens the product's detail as a search result does and asks for the stores that have it. */
	private static StoreList storesFor(String productId) throws Exception {
		NewHome home = CheckoutTest.shop("alice", "alice123");
		// Uses the four-argument launchItemDetail with null and the source "search". The cart
		// button showing marks the product as loaded, and onStoreAvailability is called directly
		// with the store button as its view.
		ItemDetail detail = Robolectric.buildActivity(ItemDetail.class,
				ItemDetail.launchItemDetail(home, productId, null, "search")).setup().get();
		View button = detail.findViewById(R.id.product_detail_store_button);
		Harness.waitFor("the product", () -> detail.findViewById(R.id.cart_action_button).isShown());
		detail.onStoreAvailability(button);
		return Harness.next(detail, StoreList.class);
	}

	/** Types the search, presses the button and waits for the list to be filled again. */
	private static void search(StoreList stores, int button, String zip) {
		ListView list = (ListView) stores.findViewById(android.R.id.list);
		((TextView) stores.findViewById(R.id.store_search_input)).setText(zip);
		// The title is recorded before the click and the wait is for it to change. A search that
		// left the title unchanged would never end the wait.
		String title = Harness.text(stores, R.id.screen_title);
		stores.findViewById(button).performClick();
		Harness.waitFor("the stores", () -> !Harness.text(stores, R.id.screen_title).equals(title));
	}

	/** The store list shows these rows: name, distance, then the availability text and the button shown. */
	private static void assertRows(StoreList stores, String... rows) {
		// Fields whose views are hidden are left out of a row's string, so a button counts only
		// when it is visible.
		assertRows(stores, android.R.id.list, rows, R.id.store_name, R.id.store_distance, R.id.product_avail, R.id.product_avail_button);
	}

	private static void assertRows(Activity activity, int listId, String[] rows, int... fields) {
		ListView list = (ListView) activity.findViewById(listId);
		// Reaches the last expected row first, so the loop below can read every row's child by
		// index.
		CheckoutTest.row(list, rows.length - 1);
		assertEquals(rows.length, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			StringBuilder shown = new StringBuilder();
			for (int field : fields) {
				TextView view = (TextView) list.getChildAt(i).findViewById(field);
				if (view.getVisibility() == View.VISIBLE) {
					shown.append(' ').append(view.getText());
				}
			}
			assertEquals(rows[i], shown.toString().trim());
		}
	}
}
