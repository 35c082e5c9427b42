/*
 * Runs the Earn screens under Robolectric against the API server Harness holds for the whole run,
 * with each test logging in as alice and opening Earn from Home through retailSearch. Screens
 * follow one another through Harness.next, which waits for the intent the current screen started
 * and builds the next activity from it, destroying screens that finished. Paging is checked by
 * selecting the last row of the first 20 and waiting for the count to rise to the expected total.
 * The map-search test starts RetailMap for a result and hands that result back to the list by
 * hand, passing both intents through a parcel.
 */
package com.galsavik.redeem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.LoginRegistration;
import com.b2s.mobile.android.rewards.activity.NewHome;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.R;
import com.galsavik.redeem.model.RetailItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/** Earn: the retailer search, list, maps and detail, reached from Home's Earn button. */
@RunWith(RobolectricTestRunner.class)
public class EarnTest {

	/**
	 * The featured deal, a zip search with its second page, the map, a pin to the detail, the
	 * directions and the one-pin map.
	 */
	@Test
	public void earnSearchListMapDetail() throws Exception {
		// The featured deal is read from the search screen itself, before any search is made.
		RetailSearch search = retailSearch();
		assertEquals("Hudson Hardware", Harness.text(search, R.id.retailer_name));
		assertEquals("100 points per visit", Harness.text(search, R.id.retailer_discount));

		((EditText) search.findViewById(R.id.retail_search_zip_input)).setText("10001");
		// The search is started by calling onZipSearch with the input view, not by pressing a
		// button.
		search.onZipSearch(search.findViewById(R.id.retail_search_zip_input));
		RetailList list = Harness.next(search, RetailList.class);
		ListView rows = list.findViewById(android.R.id.list);
		// 25 rows in all: a first page of 20, then 5 more once the end of that page is selected.
		scrollToSecondPage(rows, 25);
		assertEquals("10001", Harness.text(list, R.id.screen_title));
		assertEquals("Hudson Hardware", name(rows, 0));
		assertEquals("Bean There Coffee", name(rows, 24));

		list.findViewById(R.id.retail_map_button).performClick();
		RetailMap map = Harness.next(list, RetailMap.class);
		MapView mapView = map.findViewById(R.id.mapview);
		// Overlay 0 holds the retailer pins; a size of 25 means the map received both pages the
		// list had loaded.
		RetailItemizedOverlay pins = (RetailItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(25, pins.size());
		// the farthest retailer's pin stands apart from the others, so a tap on it hits it alone
		OverlayItem pin = pins.getItem(24);
		// ItemizedOverlay.onTap checks the topmost pin first and counts marker edges as hits;
		// boundCenterBottom puts the pin's own point at offset (0, 0) on the marker's bottom edge,
		// so a tap there hits this pin.
		pins.onTap(pin.getPoint(), mapView);
		assertEquals(pin.getTitle(), Harness.text(map, R.id.retail_name));
		((View) map.findViewById(R.id.retail_name).getParent()).performClick();
		RetailDetail detail = Harness.next(map, RetailDetail.class);
		// The detail text arrives after the screen starts, so the test waits for it to be
		// non-empty before comparing.
		Harness.waitFor("the details", () -> Harness.text(detail, R.id.store_details).length() > 0);
		assertEquals(pin.getTitle(), Harness.text(detail, R.id.store_name));

		detail.findViewById(R.id.store_directions).performClick();
		Intent directions = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The destination is the latitude in degrees, microdegrees divided by 1E6, so 40712800
		// appears as daddr=40.7128.
		assertTrue(directions.getDataString().contains("daddr=" + pin.getPoint().getLatitudeE6() / 1E6));
		detail.onSingleMap(null);
		RetailMapSinglePin single = Harness.next(detail, RetailMapSinglePin.class);
		MapView singleView = single.findViewById(R.id.mapview);
		// GeoPoint.equals compares both microdegree coordinates, so the map must be centred
		// exactly on the pin.
		assertEquals(pin.getPoint(), singleView.getMapCenter());
	}

	/**
	 * Native graphics draw taller rows: a zip with a keyword still reaches its second page by
	 * scrolling, and a search whose results fit one page asks for no more.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void keywordSearchPagesWithNativeGraphics() throws Exception {
		RetailSearch search = retailSearch();
		EditText zip = search.findViewById(R.id.retail_search_zip_input);
		zip.setText("10001");
		((EditText) search.findViewById(R.id.retail_search_keyword_input)).setText("coffee");
		search.onZipSearch(zip);
		ListView rows = Harness.next(search, RetailList.class).findViewById(android.R.id.list);
		// With the keyword the total is 22: the first page of 20, then 2 more.
		scrollToSecondPage(rows, 22);
		assertTrue(name(rows, 21).endsWith("Coffee"));

		((EditText) search.findViewById(R.id.retail_search_keyword_input)).setText("bean");
		search.onZipSearch(zip);
		ListView onePage = Harness.next(search, RetailList.class).findViewById(android.R.id.list);
		// Ten results fit on one page, so the count must still be 10 after the last row is
		// scrolled into view.
		Harness.waitFor("the only page", () -> onePage.getCount() == 10);
		onePage.setSelection(9);
		Harness.waitFor("the last row", () -> onePage.getLastVisiblePosition() == 9);
		assertEquals(10, onePage.getCount());
		// The last child view holds row 9; its loading indicator must be hidden, since no further
		// page is expected.
		assertFalse(onePage.getChildAt(onePage.getChildCount() - 1).findViewById(R.id.itemLoading).isShown());
	}

	/** The featured deal's details, and the search near the location the location listener has set. */
	@Test
	public void featuredDealAndSearchNearMe() throws Exception {
		RetailSearch search = retailSearch();
		search.onFeatured(null);
		RetailDetail featured = Harness.next(search, RetailDetail.class);
		Harness.waitFor("the details", () -> Harness.text(featured, R.id.store_details).length() > 0);
		assertEquals("Earn 100 points on every purchase over $20.", Harness.text(featured, R.id.store_details));

		Location chicago = new Location(LocationManager.NETWORK_PROVIDER);
		chicago.setLatitude(41.8858);
		chicago.setLongitude(-87.6181);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix is waited for until MobileRewards.whereAmI has a non-zero latitude,
		// before the near-me search uses it.
		shadowOf(locations).simulateLocation(chicago);
		Harness.waitFor("the location fix", () -> MobileRewards.whereAmI.getLatitude() != 0);
		search.onGPSSearch(null);
		RetailList list = Harness.next(search, RetailList.class);
		ListView rows = list.findViewById(android.R.id.list);
		Harness.waitFor("retailers", () -> rows.getCount() > 0);
		assertEquals(1, rows.getCount());
		assertEquals("Near your current location", Harness.text(list, R.id.screen_title));
		assertEquals("Lakeside Diner", ((TextView) rows.getChildAt(0).findViewById(R.id.retailer_name)).getText().toString());
	}

	/** A zip must have five characters, near me needs a fix, and a search can find none. */
	@Test
	public void searchNeedsZipOrFixAndMayFindNone() throws Exception {
		RetailSearch search = retailSearch();
		EditText zip = search.findViewById(R.id.retail_search_zip_input);
		// Four characters is one short of a zip, so only an alert titled Zip Code appears.
		zip.setText("1000");
		search.onZipSearch(zip);
		assertEquals("Zip Code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No fix has been simulated in this test, so near me alerts instead; the null check
		// confirms neither failed search started a screen.
		search.onGPSSearch(null);
		assertEquals("Location Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(search).getNextStartedActivity());

		zip.setText("94103");
		search.onZipSearch(zip);
		RetailList list = Harness.next(search, RetailList.class);
		// A search that finds nothing puts the message in the title and leaves the list's empty
		// view hidden.
		Harness.waitFor("the answer", () -> Harness.text(list, R.id.screen_title).equals("No results found."));
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getCount());
		assertFalse(list.findViewById(android.R.id.empty).isShown());
	}

	/** A new search on the map goes back to the list when the map is closed; a row opens its detail. */
	@Test
	public void mapSearchGoesBackToList() throws Exception {
		RetailSearch search = retailSearch();
		((EditText) search.findViewById(R.id.retail_search_zip_input)).setText("10001");
		search.onZipSearch(search.findViewById(R.id.retail_search_zip_input));
		RetailList list = Harness.next(search, RetailList.class);
		ListView rows = list.findViewById(android.R.id.list);
		Harness.waitFor("retailers", () -> rows.getCount() == 20);
		list.findViewById(R.id.retail_map_button).performClick();
		// The map is started for a result, so its intent is taken from the shadow and the activity
		// is built directly rather than through Harness.next.
		Intent toMap = shadowOf(list).getNextStartedActivityForResult().intent;
		// Parcelling gives the map copies of the extras, so it shares no objects with the list, as
		// between real activities.
		RetailMap map = Robolectric.buildActivity(RetailMap.class, parcelled(toMap)).setup().get();

		((EditText) map.findViewById(R.id.store_search_input)).setText("10001 bean");
		map.findViewById(R.id.store_search_button).performClick();
		RetailItemizedOverlay pins = (RetailItemizedOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0);
		// The pins are read again after the map's own search: 10, all named Bean There Coffee.
		Harness.waitFor("the new pins", () -> pins.size() == 10);
		for (int i = 0; i < pins.size(); i++) {
			assertEquals("Bean There Coffee", pins.getItem(i).getTitle());
		}
		// The list still shows its 20 rows; the map's search reaches it only through the result.
		assertEquals(20, rows.getCount());
		map.findViewById(R.id.store_list_button).performClick();
		assertTrue(map.isFinishing());
		// The map's result code and a parcelled copy of its result intent are delivered to the
		// list, which then shows the map's 10 results.
		shadowOf(list).receiveResult(toMap, shadowOf(map).getResultCode(), parcelled(shadowOf(map).getResultIntent()));
		Harness.waitFor("the list", () -> rows.getCount() == 10);
		rows.performItemClick(null, 0, 0);
		RetailDetail detail = Harness.next(list, RetailDetail.class);
		Harness.waitFor("the details", () -> Harness.text(detail, R.id.store_details).length() > 0);
		assertEquals("Earn 3 points for every dollar spent on coffee drinks.", Harness.text(detail, R.id.store_details));
	}

	/** Waits for a full first page, scrolls to its end and waits for the second page after it. */
	private static void scrollToSecondPage(ListView rows, int total) {
		// Returns once the first page of 20 rows is loaded.
		Harness.waitFor("the first page", () -> rows.getCount() == 20);
		// Selecting row 19 brings the end of the first page on screen; the next wait expects the
		// count to reach total, for example 25 for 5 more rows.
		rows.setSelection(19);
		Harness.waitFor("the second page", () -> rows.getCount() == total);
		// The last row is scrolled into view too, so the caller can rely on every row up to total
		// - 1.
		rows.setSelection(total - 1);
		Harness.waitFor("the last row", () -> rows.getLastVisiblePosition() == total - 1);
	}

	/** The retailer name that the list's row at the position shows. */
	private static String name(ListView rows, int position) {
		// A fresh row is built from the adapter with no view to reuse, so rows that are off screen
		// can be read as well.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.retailer_name)).getText().toString();
	}

	/**
	 * Logs in as alice on a fresh login screen pointed at the shared server, then goes from Home
	 * to RetailSearch, waiting at each step for the next activity.
	 */
	private static RetailSearch retailSearch() throws Exception {
		LoginRegistration login = Harness.loginScreen();
		Harness.typeLogin(login, "alice", "alice123");
		NewHome home = Harness.next(login, NewHome.class);
		home.findViewById(R.id.home_earn_button).performClick();
		return Harness.next(home, RetailSearch.class);
	}

	/** The intent as the system hands it to another activity, parcelled: its extras are copies. */
	private static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The read position is reset to the start; otherwise createFromParcel would begin at the
		// end of the written data.
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

}
