/*
 * Robolectric tests drive the catalog screens as a user would. They log in through Harness, open
 * Browse from Home, tap categories and filters, and follow into Search to read, sort and page
 * product rows. Every check waits through Harness.waitFor, because the lists fill asynchronously,
 * and then compares the text of the visible rows. The helpers rows and pick read and tap only rows
 * laid out on screen, so they work from the list's visible children rather than its adapter.
 * suggestions reads back the recent-search provider, and searchFor builds Browse from a search
 * intent.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.b2s.mobile.android.rewards.R;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.RecentSearchProvider;

/** Browsing the categories and searching by keyword, with the results in Search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Test
	public void browsesCategoriesToPagedResults() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		home.onBrowse(null);
		Browse browse = Harness.next(home, Browse.class);
		ListView list = browse.findViewById(R.id.featured_list);
		// Waiting for exactly three rows, not just a non-empty list, makes sure the whole root
		// level has arrived before the names are compared in order.
		Harness.waitFor("root categories", () -> rows(list, R.id.category_name).size() == 3);
		assertEquals(Arrays.asList("Electronics", "Home & Garden", "Gift Cards"), rows(list, R.id.category_name));

		((RadioButton) browse.findViewById(R.id.filterElectronic)).performClick();
		// Each filter click reloads the same list, so each wait compares the full visible set:
		// e-delivery keeps only Gift Cards, in-store keeps the other two, and All brings back all
		// three before a category is tapped.
		Harness.waitFor("e-delivery categories", () -> rows(list, R.id.category_name).equals(Arrays.asList("Gift Cards")));
		((RadioButton) browse.findViewById(R.id.filterInStore)).performClick();
		Harness.waitFor("in-store categories", () -> rows(list, R.id.category_name).equals(Arrays.asList("Electronics", "Home & Garden")));
		((RadioButton) browse.findViewById(R.id.filterAll)).performClick();
		Harness.waitFor("all categories", () -> rows(list, R.id.category_name).size() == 3);

		// Tapping a category that has children replaces this list with its subcategories, while a
		// leaf category such as Retail Cards starts Search instead.
		pick(list, "Gift Cards");
		Harness.waitFor("gift card categories", () -> rows(list, R.id.category_name).equals(Arrays.asList("Restaurant Cards", "Retail Cards")));
		pick(list, "Retail Cards");
		Search search = Harness.next(browse, Search.class);
		assertEquals("Browsing Retail Cards", Harness.text(search, R.id.featured_items_text));
		ListView results = search.findViewById(R.id.featured_list);
		// The first page holds 20 products, which is checked on the adapter count because the
		// ListView lays out only as many children as fit.
		Harness.waitFor("the first page", () -> rows(results, R.id.product_name).size() > 0);
		assertEquals("Bookstore eGift Card $50", rows(results, R.id.product_name).get(0));
		assertEquals(20, results.getAdapter().getCount());

		// Selecting the last loaded position (19 of 0–19) brings in the next page; the count
		// reaching 21 shows that page added one row, and the next selection scrolls it into view.
		results.setSelection(19);
		Harness.waitFor("the next page", () -> results.getAdapter().getCount() == 21);
		results.setSelection(20);
		Harness.waitFor("the last row", () -> rows(results, R.id.product_name).contains("Coffee Shop eGift Card $10"));
	}

	@Test
	public void searchesByKeyword() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		home.onSearch(null);
		Browse browse = searchFor(home, "sonora");
		ListView list = browse.findViewById(R.id.featured_list);
		// A keyword search first narrows the category tree to branches with matches, and the leaf
		// then opens Search with the query in its title.
		Harness.waitFor("categories with matches", () -> rows(list, R.id.category_name).equals(Arrays.asList("Electronics")));
		assertEquals("Search Rewards", Harness.text(browse, R.id.featured_items_text));
		pick(list, "Electronics");
		Harness.waitFor("subcategories with matches", () -> rows(list, R.id.category_name).equals(Arrays.asList("Audio")));
		pick(list, "Audio");
		Search search = Harness.next(browse, Search.class);
		assertEquals("Searching sonora", Harness.text(search, R.id.featured_items_text));
		ListView results = search.findViewById(R.id.featured_list);
		Harness.waitFor("results", () -> rows(results, R.id.product_name).size() == 2);
		assertEquals(Arrays.asList("Wireless Headphones", "Bluetooth Speaker"), rows(results, R.id.product_name));

		Spinner sort = search.findViewById(R.id.search_sort);
		// The sort spinner has six choices and index 2 is price ascending, so the two results swap
		// order once it is selected.
		assertEquals(6, sort.getAdapter().getCount());
		assertEquals("Price: Low to High", sort.getAdapter().getItem(2).toString());
		sort.setSelection(2);
		Harness.waitFor("results by price", () -> rows(results, R.id.product_name).equals(Arrays.asList("Bluetooth Speaker", "Wireless Headphones")));

		// The keyword is saved as a recent search and read back through the content provider.
		Harness.waitFor("the saved query", () -> suggestions(search).equals(Arrays.asList("sonora")));

		// A keyword with no matches gets its own Browse, which shows the empty-state text instead
		// of category rows.
		Browse nothing = searchFor(home, "zebra");
		Harness.waitFor("no results", () -> nothing.findViewById(R.id.empty_text).isShown());
		assertEquals("There are no items that match your search.", Harness.text(nothing, R.id.empty_text));
	}

	@Test
	public void goesBackAndFiltersResults() throws Exception {
		NewHome home = Harness.home("bob", "bob123");
		home.onBrowse(null);
		Browse browse = Harness.next(home, Browse.class);
		ListView list = browse.findViewById(R.id.featured_list);
		Harness.waitFor("root categories", () -> rows(list, R.id.category_name).size() == 3);
		// The e-delivery filter is hidden for this account but shown for the account in
		// browsesCategoriesToPagedResults.
		assertFalse(browse.findViewById(R.id.filterElectronic).isShown());
		pick(list, "Electronics");
		Harness.waitFor("subcategories", () -> rows(list, R.id.category_name).equals(Arrays.asList("Audio", "Cameras")));
		// Back from a subcategory level returns this same Browse to the root list and its Browse
		// title rather than finishing it.
		browse.onBackPressed();
		Harness.waitFor("root categories again", () -> rows(list, R.id.category_name).size() == 3);
		assertEquals("Browse Rewards", Harness.text(browse, R.id.featured_items_text));

		pick(list, "Electronics");
		Harness.waitFor("subcategories", () -> rows(list, R.id.category_name).size() == 2);
		pick(list, "Cameras");
		Search search = Harness.next(browse, Search.class);
		ListView results = search.findViewById(R.id.featured_list);
		Harness.waitFor("results", () -> rows(results, R.id.product_name).size() == 2);
		((RadioButton) search.findViewById(R.id.filterInStore)).performClick();
		Harness.waitFor("in-store results", () -> rows(results, R.id.product_name).equals(Arrays.asList("Compact Digital Camera")));
		results.performItemClick(results.getChildAt(0), 0, 0);
		assertEquals("Compact Digital Camera", Harness.text(ItemDetailTest.shown(Harness.next(search, ItemDetail.class)), R.id.product_detail_name));
	}

	/** The recent searches the suggestions provider offers for an empty query. */
	private static List<String> suggestions(Search search) {
		// The URI is the provider's suggestion path under its authority. try-with-resources closes
		// the cursor. Each row's SUGGEST_COLUMN_QUERY value is collected in cursor order, so an
		// empty provider gives an empty list.
		List<String> queries = new ArrayList<>();
		try (Cursor cursor = search.getContentResolver().query(Uri.parse("content://" + RecentSearchProvider.AUTHORITY + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] {""}, null)) {
			while (cursor.moveToNext()) {
				queries.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		}
		return queries;
	}

	/** The search dialog that onSearch opens hands the query to Browse, the searchable activity. */
	private static Browse searchFor(NewHome home, String query) {
		// ACTION_SEARCH with the QUERY extra is the form Browse receives as the searchable
		// activity; setup() runs create, start and resume, so the search begins as the screen
		// opens.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(home, Browse.class).putExtra(SearchManager.QUERY, query);
		return Robolectric.buildActivity(Browse.class, intent).setup().get();
	}


	/** The text of the given view in each row the list shows. */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// Only laid-out children are read, so rows scrolled off screen are missing. Children
		// without the given view are skipped, so a list with a different row layout yields an
		// empty list rather than an error.
		for (int i = 0; i < list.getChildCount(); i++) {
			View text = list.getChildAt(i).findViewById(id);
			if (text != null) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	/** Taps the row that shows the given category. */
	private static void pick(ListView list, String category) {
		// Children are indexed from the first visible row, so the adapter position adds
		// getFirstVisiblePosition: with the list scrolled to 4 and the category third on screen,
		// index 2 becomes position 6. The category must be on screen, since indexOf gives -1
		// otherwise.
		int row = rows(list, R.id.category_name).indexOf(category);
		list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0);
	}
}
