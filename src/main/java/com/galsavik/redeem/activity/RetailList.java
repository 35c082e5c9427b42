/*
 * Shows a paged list of retailers found either by zip code and keywords or by the device's current
 * location. A search starts from the launching intent in handleIntent, or from a result sent back
 * by the map screen in onActivityResult; both reset or replace the list and then call onLoad.
 * onLoad runs FetchFromNetwork with the zip, keywords and page number. Its onPostExecute appends
 * the page, records the total row count, advances nextPage and redraws. Scrolling near the end
 * asks for the next page through onLastListItemDisplayed, and saved instance state lets a
 * recreated activity redraw without fetching again.
 */
package com.galsavik.redeem.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.AuthenticatedActivity;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.galsavik.redeem.R;
import com.galsavik.redeem.adapter.RetailListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends AuthenticatedActivity.
 * This class displays the list of Retailers.
 * Using an AsyncTask to load the data.
 * RetailListAdapter is used to display selected retailers data.
 * @see RetailListAdapter 
 */

public class RetailList extends AuthenticatedActivity {

	/**
	 * Request code for the map screen; onActivityResult acts only on results carrying this code
	 * together with RESULT_OK.
	 */
	public static final int INTENT_SEARCH_ACTION = 2000;
	/**
	 * Each key is the class's string form (Class.toString, which gives "class " plus the full
	 * name) followed by a suffix.
	 */
	public static final String INTENT_SEARCH_ACTION_VALUE = RetailList.class
			+ ".map_search";
	/**
	 * Extra key under which the map screen sends back a replacement retailer list.
	 */
	public static final String INTENT_SEARCH_NEW = RetailList.class + ".search";
	public static final String INTENT_SEARCH_STRING = RetailList.class
			+ ".search_string";
	public static final String INTENT_SEARCH_ZIP = RetailList.class
			+ ".search_zip";
	public static final String INTENT_SEARCH_GPS = RetailList.class
			+ ".search_gps";
	public static final String INTENT_PARAM_ZIP = RetailList.class + ".zip";
	public static final String INTENT_PARAM_KEYWORDS = RetailList.class
			+ ".keywords";
	public static final String INTENT_PARAM_GPS_LAT = RetailList.class
			+ ".latitude";
	public static final String INTENT_PARAM_GPS_LONG = RetailList.class
			+ ".longitude";
	public static final String INTENT_PARAM_TOTAL_RECORDS = RetailList.class
			+ ".totalrecords";
	public static final String INTENT_PARAM_NEXT_PAGE = RetailList.class
			+ ".nextPage";
	/**
	 * Marks the total count as unknown; while it is set, onLastListItemDisplayed always allows a
	 * fetch.
	 */
	private static final int NOT_FETCHED = -1;
	private static final String PERIOD = ".";

	private List<Retailer> retailers = null;
	private RetailListAdapter retailListAdapter = null;
	private ListView list = null;
	private String zipCode = null;
	private String searchTerms = null;
	private TextView header = null;
	/**
	 * One-based number of the next page to request; it grows only after a successful fetch.
	 */
	private int nextPage = 1;
	/**
	 * Saved and restored with instance state; the fetch itself passes only the page number.
	 */
	private int numPerPage = 20;
	private long totalNumberResults = NOT_FETCHED;

	/**
	 * Set in onLoad and cleared at the end of onPostExecute whatever the outcome, so scrolling
	 * cannot start a second overlapping fetch.
	 */
	private boolean currentlyFetching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the base onCreate has already started finishing the activity, the layout is never
		// built.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.retail_list);
		list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));

		// The same list object is given to the adapter; later code changes retailers in place and
		// calls notifyDataSetChanged instead of passing a new list.
		retailers = new ArrayList<Retailer>();
		retailListAdapter = new RetailListAdapter(this, R.layout.retail_row,
				retailers);
		list.setAdapter(retailListAdapter);

		header = (TextView) findViewById(R.id.screen_title);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int row,
					long id) {
				RetailList.this.onRetailDetail(row);
			}
		});

		View mapButton = findViewById(R.id.retail_map_button);
		if (mapButton != null) {
			mapButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RetailList.this.onMap();
				}
			});
		}

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			// First visible row at the last trigger, so repeated onScroll callbacks at the same
			// position request only once.
			private int priorFirst = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// load the next page when the list nears its end
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// When every row already fits on screen, for example 5 visible of 5, scrolling
				// never asks for more.
				if (visibleItemCount >= totalItemCount) {
					return;
				}

				// Fires when the last visible row is within two screenfuls of the end: with 20
				// rows and 6 visible, first row 2 gives 8 >= 20 - 12, so it fires.
				if (firstVisibleItem + visibleItemCount >= totalItemCount
						- visibleItemCount * 2
						&& firstVisibleItem != priorFirst) {

					priorFirst = firstVisibleItem;

					onLastListItemDisplayed(visibleItemCount - 1);
				}
			}
		});

		// currentlyFetching is not saved, so after a restore it starts false and no fetch is
		// restarted.
		if (savedInstanceState != null) {
			zipCode = savedInstanceState.getString("zipCode");
			searchTerms = savedInstanceState.getString("searchTerms");
			retailers.addAll((ArrayList<Retailer>) savedInstanceState
					.getSerializable("retailers"));
			nextPage = savedInstanceState.getInt("nextPage");
			numPerPage = savedInstanceState.getInt("numPerPage");
			totalNumberResults = savedInstanceState
					.getLong("totalNumberResults");
			refreshDisplay();
		} else {

			handleIntent(getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}
	}

	/**
	 * Hands the current rows, search and paging to RetailMap and waits for its result; any
	 * exception while starting it shows a toast and disables the map button.
	 */
	protected void onMap() {
		try {
			Intent intent = new Intent(this, RetailMap.class);
			intent.setAction(RetailDetail.INTENT_VIEW_ACTION);
			intent.putExtra(RetailMap.INTENT_RETAIL_RECORDS,
					(ArrayList<Retailer>) retailers);
			intent.putExtra(INTENT_PARAM_ZIP, zipCode);
			intent.putExtra(INTENT_PARAM_KEYWORDS, searchTerms);
			intent.putExtra(INTENT_PARAM_TOTAL_RECORDS, totalNumberResults);
			intent.putExtra(INTENT_PARAM_NEXT_PAGE, nextPage);
			startActivityForResult(intent, INTENT_SEARCH_ACTION);
		} catch (Exception e) {
			Toast t = Toast.makeText(RetailList.this,
					"Maps are not supported by your phone.", Toast.LENGTH_LONG);
			t.show();
			Button main_btn = (Button) findViewById(R.id.retail_map_button);
			main_btn.setEnabled(false);
		}
	}

	/**
	 * row is the ListView position and indexes retailers directly.
	 */
	protected void onRetailDetail(int row) {
		Intent intent = new Intent(this, RetailDetail.class);
		intent.setAction(RetailDetail.INTENT_VIEW_ACTION);
		intent.putExtra(RetailDetail.INTENT_PARAM_RETAIL, retailers.get(row));
		startActivity(intent);
	}

	/**
	 * Replaces the stored intent so later getIntent calls see the new search, then runs that
	 * search.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);

		handleIntent(intent);
	}

	/**
	 * Intents whose action is neither search action leave the current list untouched.
	 */
	private void handleIntent(Intent intent) {
		// they are searching by zip or keyword
		if (INTENT_SEARCH_ZIP.equals(intent.getAction())) {
			zipCode = intent.getStringExtra(INTENT_PARAM_ZIP);
			searchTerms = intent.getStringExtra(INTENT_PARAM_KEYWORDS);
			resetResults();
			onLoad();
		}

		// they are searching by our current location
		if (INTENT_SEARCH_GPS.equals(intent.getAction())) {
			// A null zip makes FetchFromNetwork search by location and makes refreshDisplay show
			// the location heading.
			zipCode = null;
			searchTerms = "";

			searchTerms = null;
			resetResults();
			onLoad();
		}
	}

	/**
	 * Clears the rows and paging, so the next fetch asks for page 1 and treats the total as
	 * unknown.
	 */
	private void resetResults() {
		retailers.clear();
		retailListAdapter.notifyDataSetChanged();
		nextPage = 1;
		totalNumberResults = NOT_FETCHED;
	}

	/**
	 * All three arguments travel as strings; doInBackground parses the page number back with
	 * Integer.valueOf.
	 */
	public void onLoad() {
		currentlyFetching = true;
		FetchFromNetwork b2sAsyncTask = new FetchFromNetwork();
		watchAsyncTask(b2sAsyncTask);
		b2sAsyncTask.execute(zipCode, searchTerms, String.valueOf(nextPage));
	}

	private void setHeadings(String str) {
		if (header != null) {
			header.setText(str);
		}
	}

	/**
	 * The heading is the zip code or the location text; with no rows it is replaced by the
	 * no-results text and the empty view is hidden.
	 */
	private void refreshDisplay() {
		if ((zipCode != null) && (zipCode.length() > 0)) {
			setHeadings(zipCode);
		} else {
			String message = "Near your current location";
			setHeadings(message);
		}

		retailListAdapter.notifyDataSetChanged();

		if (retailers.size() < 1) {
			setHeadings(getResources().getString(R.string.no_results_found));
			list.getEmptyView().setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches while the total is unknown or more rows exist than are loaded: with a total of 45
	 * and 40 rows loaded it fetches, and with 45 loaded it stops.
	 */
	protected void onLastListItemDisplayed(int position) {
		if (currentlyFetching) {
			return;
		}
		if ((totalNumberResults == NOT_FETCHED)
				|| (totalNumberResults > retailers.size())) {
			onLoad();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_SEARCH_ACTION
				&& resultCode == Activity.RESULT_OK) {
			zipCode = data.getStringExtra(INTENT_PARAM_ZIP);
			searchTerms = data.getStringExtra(INTENT_PARAM_KEYWORDS);
			// Falls back to page 1 when the map screen sends no page number.
			nextPage = data.getIntExtra(INTENT_PARAM_NEXT_PAGE, 1);

			try {

				retailers.clear();

				// The list is replaced by the one sent back, so a new adapter must be built. The
				// old adapter still holds the cleared list. A missing list is treated as an
				// empty one.
				retailers = (ArrayList<Retailer>) data
						.getSerializableExtra(INTENT_SEARCH_NEW);
				if (retailers == null) {
					retailers = new ArrayList<Retailer>();
				}

				retailListAdapter = new RetailListAdapter(this,
						R.layout.retail_row, retailers);
				list.setAdapter(retailListAdapter);

				// An empty returned list starts a fresh fetch at the returned page; otherwise the
				// total is read with a default of 0.
				if (retailers.isEmpty()) {
					onLoad();
				} else {
					totalNumberResults = data.getIntExtra(
							INTENT_PARAM_TOTAL_RECORDS, 0);
					retailListAdapter.setTotalRowsAvailable(totalNumberResults);
					refreshDisplay();
				}
			} catch (Exception e) {
				Toast t = Toast.makeText(RetailList.this,
						"Program error. Contact support.", Toast.LENGTH_LONG);
				t.show();
			}

		}
	}

	/**
	 * The keys here must match those read back in onCreate.
	 */
	protected void onSaveInstanceState(Bundle b) {
		b.putString("searchTerms", searchTerms);
		b.putString("zipCode", zipCode);
		b.putSerializable("retailers", (ArrayList<Retailer>) retailers);
		b.putInt("nextPage", nextPage);
		b.putInt("numPerPage", numPerPage);
		b.putLong("totalNumberResults", totalNumberResults);
		super.onSaveInstanceState(b);
	}

	@Override
	protected boolean isEarnModule() {
		return true;
	}

	/**
	 * Fetches by zip when one is given, otherwise by the current latitude and longitude. The
	 * result code is 1 on success, 0 on an authentication failure and -1 on a network failure.
	 */
	private class FetchFromNetwork extends AsyncTask<String, Void, Return> {

		@Override
		protected Return doInBackground(String... strings) {
			String fzipCode = strings[0];
			String fserachTerms = strings[1];
			int fnextPage = Integer.valueOf(strings[2]);
			int result = -1;
			// Shadows the activity's list and stays null when the fetch fails.
			List<Retailer> retailers = null;
			// Read after the fetch for the total row and page counts, whatever the outcome.
			NetworkData.SearchMetaData fmetaData = new NetworkData.SearchMetaData();

			try {
				if (fzipCode != null) {
					retailers = MobileRewards.data.fetchRetailer(fzipCode,
							fserachTerms, fnextPage, fmetaData);
				} else {
					double latitude = MobileRewards.whereAmI.getLatitude();
					double longitude = MobileRewards.whereAmI.getLongitude();
					retailers = MobileRewards.data.fetchRetailer(latitude,
							longitude, fnextPage, fmetaData);
				}
				result = 1;
			} catch (NetworkException e) {
				result = -1;
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			} catch (AuthenticationException e) {
				result = 0;
			}

			Return ret = new Return();
			ret.retailers = retailers;
			ret.resultCode = result;
			ret.totalNumRowsAvailable = fmetaData.totalNumberRowsAvailable;
			ret.totalPages = fmetaData.totalPages;
			return ret;
		}

		/**
		 * Runs on the UI thread: success appends the page and moves nextPage on, 0 reports an
		 * authentication error, and -1 shows a network notice and closes the activity.
		 */
		protected void onPostExecute(Return ret) {
			int result = ret.resultCode;

			if (result == 1) {
				retailers.addAll(ret.retailers);
				totalNumberResults = ret.totalNumRowsAvailable;
				retailListAdapter
						.setTotalRowsAvailable(ret.totalNumRowsAvailable);
				nextPage = nextPage + 1;
				refreshDisplay();
			}

			if (result == 0) {
				onAuthenitcationError();
			}

			if (result == -1) {
				networkErrorNotice();
				finish();
			}

			currentlyFetching = false;
		}
	}

	/**
	 * Carries one page, its result code and the server's counts from the background thread to
	 * onPostExecute, which does not read totalPages.
	 */
	private class Return {
		List<Retailer> retailers;
		int resultCode;
		long totalNumRowsAvailable;
		long totalPages;
	}
}
