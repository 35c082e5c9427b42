/*
 * Shows a paged list of reward products for either a keyword search or a category browse, with
 * delivery-type radio filters and a sort spinner. handleIntent picks the mode from the intent
 * action, then either adopts a product list parked in MobileRewards by the previous screen or
 * starts a FetchFromNetwork task. The task runs the network call off the main thread, and
 * onPostExecute appends the page, updates the total and advances nextPage. Scrolling near the end
 * requests the next page, and changing the filter or sort clears the rows and runs handleIntent
 * again. Paging and filter state is saved to the Bundle and restored in onCreate.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.HelpFilterListAdapter;
import com.b2s.mobile.android.rewards.adapter.SearchProductListAdapter;
import com.b2s.mobile.android.rewards.control.ProductFilterController;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results screen.
 * 
 */
public class Search extends AuthenticatedActivity {
	/**
	 * Marks a total number of results that is not known yet.
	 */
	private static final int NOT_FETCHED = -1;

	/**
	 * Concatenating a Class uses its toString, so each key begins with "class " and the full class
	 * name; callers must use these constants rather than typing the strings.
	 */
	public static final String INTENT_BROWSE_ACTION = Search.class + ".BROWSE";
	public static final String INTENT_BROWSE_PARAM_NODE = Search.class + ".node";
	public static final String INTENT_BROWSE_PARAM_NODE_TITLE = Search.class + ".nodeTitle";
	public static final String INTENT_BROWSE_PARAM_PRE_FETCH_PRODUCTS = Search.class + ".preFetchProducts";
	public static final String INTENT_BROWSE_PARAM_NUM_RESULTS_TOTAL = Search.class + ".numResults";
	public static final String INTENT_BROWSE_PARAM_KEYWORD = Search.class + ".keyword";
	public static final String INTENT_BROWSE_PARAM_INSTORE = Search.class + ".instore";
	public static final String INTENT_BROWSE_PARAM_CATEGORY_HEIRARCHY = Search.class + ".categoryHeirarchy";
	
	/**
	 * keyword holds the last search term or browse node and feeds analytics and search history;
	 * browseKeyword is set only from a pre-fetched intent, where it switches the header to
	 * "Searching" and is passed to every category fetch.
	 */
	private String keyword = null;
	private String browseKeyword = null;
	private String browseNode = "";
	private String nodeTitle = "";
	
	private RadioButton filterAll;
	private RadioButton filterElectronic;
	private RadioButton filterInStore;
	private Spinner sort;
	private View sortButton;
	private RadioGroup filterGroup;
	
	/**
	 * List of search products.
	 */
	private List<Product> searchProducts = null;
	
	/**
	 * Adapter for view.
	 */
	private SearchProductListAdapter productListAdapter = null;
	
	/**
	 * The next page to fetch.
	 */
	private int nextPage = 1;
	
	/**
	 * The number of rows per page;
	 */
	private int numPerPage = 20;
	
	/**
	 * The total number of results found.
	 * 
	 * Negative one means we don't know the total yet
	 */
	private long totalNumberResults = NOT_FETCHED;
	
	/**
	 * ListView being used.
	 */
	private ListView list = null;
	
	/**
	 * The display mode for the activity.
	 * 
	 * 0: Detect
	 * 1: Search results
	 * 2: Browse results
	 */
	private int screenMode = 0;
			
	/**
	 * The delivery type.
	 */
	private NetworkData.DELIVERY_TYPE filterType = NetworkData.DELIVERY_TYPE.ALL;
	
	/**
	 * Sort type.
	 */
	private int sortPreference = 0;
	
	/**
	 * WHhether or not the view is flinging.
	 */
	private boolean flinging = false;
	
	/**
	 * Are we already fetching another page.
	 */
	private boolean currentlyFetching = false;
	
	/**
	 * The analytics identifiable type.
	 */
	private String appSection = null;
	
	/**
	 * The category heirarchy.
	 */
	private String[] categoryHeirarchy = null;
	
	/**
	 * One-shot analytics flags, set by a sort change or an in-store filter choice, consumed and
	 * reset by the next handleIntent.
	 */
	private boolean firstSort = false;
	private boolean filterFirst = false;
	
	/**
	 * Sort type ids from the server, 1-based into R.array.sort_array; when empty or null the
	 * spinner shows the whole array.
	 */
	private List<Integer> sortTypes = new ArrayList<Integer>(6);
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.b2s.mobile.android.rewards.activity.AuthenticatedActivity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Setup runs only if the activity is not already finishing after the superclass onCreate.
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.search);
	     
			filterGroup = (RadioGroup) findViewById(R.id.deliveryFilter);
			filterAll = (RadioButton) findViewById(R.id.filterAll);
			filterInStore = (RadioButton) findViewById(R.id.filterInStore);
			filterElectronic = (RadioButton) findViewById(R.id.filterElectronic);
			// Users without electronic delivery never see that filter option.
			if(!MobileRewards.currentUser.isElectronicDeliveryEnabled()){
				filterElectronic.setVisibility(View.GONE);
			}
			
			sortButton = findViewById(R.id.action_button_left);

			list = (ListView) findViewById(R.id.featured_list);

			searchProducts = new ArrayList<Product>();
			// The adapter is given the same list instance; the rest of the class appends to
			// searchProducts and then calls notifyDataSetChanged.
			productListAdapter = new SearchProductListAdapter(this, R.layout.product_row, searchProducts);
	        list.setAdapter(productListAdapter);
	        
	        sort = (Spinner) findViewById(R.id.search_sort);
	        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					// setSort ignores a position equal to the current preference, so the
					// programmatic setSelection in setSortOptions does not start a refetch by
					// itself.
					setSort(position);
				}

				public void onNothingSelected(AdapterView<?> parentView) {
				}

			});
	        
	        list.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
					if (totalItemCount != 0) {
						// Requests more rows once the visible end is within two screens of the
						// end. Example: 40 rows, 8 visible, first visible 16 gives 24 >= 40 - 16,
						// so it fires; the currentlyFetching guard stops repeated scroll callbacks
						// from starting parallel fetches.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount*2) {
							onLastListItemDisplayed(visibleItemCount-1);
						}
					}
				}
				
				// The adapter is told when a fling starts and stops.
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Are we flinging

					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						// We are in a fling
						flinging = true;
						productListAdapter.setFlinging(flinging);
					} else {
						flinging = false;
					}
					
					productListAdapter.setFlinging(flinging);
				}
			});
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> adapterView, View view, int index, long position) {
					Product p = productListAdapter.getItem((int) position);
					
					// The analytics section and category path travel with the product id into the
					// detail screen.
					Intent itemDetailIntent = ItemDetail
							.launchItemDetail(Search.this, p.productId,appSection,categoryHeirarchy);
					startActivity(itemDetailIntent);
				}
	        	
	        });
	        
	        configureActionBar(ActionBarType.SECOND_LINE_SORT);
	        
	        // Keys here must match onSaveInstanceState; "firstInStore" holds filterFirst.
	        // categoryHeirarchy is not saved and is read again from the intent by handleIntent.
	        if (savedInstanceState != null) {
	        	keyword = savedInstanceState.getString("keyword");
				// Restored products make the list non-empty, so the handleIntent call below skips
				// the initial fetch.
				searchProducts.addAll((ArrayList<Product>) savedInstanceState
						.getSerializable("products"));
				nextPage = savedInstanceState.getInt("nextPage");
				numPerPage = savedInstanceState.getInt("numPerPage");
				totalNumberResults = savedInstanceState.getLong("totalNumberResults");
				browseNode = savedInstanceState.getString("browseNode");
				nodeTitle = savedInstanceState.getString("nodeTitle");
				screenMode = savedInstanceState.getInt("screenMode");
				sortPreference = savedInstanceState.getInt("sortPreference");
				productListAdapter.setTotalRowsAvailable(totalNumberResults);
				filterType = (NetworkData.DELIVERY_TYPE) savedInstanceState.getSerializable("filterType");
				appSection = savedInstanceState.getString("appSection");
				firstSort = savedInstanceState.getBoolean("firstSort");
				filterFirst = savedInstanceState.getBoolean("firstInStore");
				browseKeyword = savedInstanceState.getString("browseKeyword");
				
				if(savedInstanceState != null){
					ArrayList<Integer> savedSortTypes = (ArrayList<Integer>) savedInstanceState.getSerializable("sortTypes");
					if(savedSortTypes != null){
						sortTypes.addAll(savedSortTypes);
					}
				}
				
				// Search mode gets a fixed title; otherwise the header is rebuilt from the
				// restored nodeTitle and browseKeyword.
				if (screenMode == Params.SEARCH) {
					TextView title = (TextView)findViewById(R.id.featured_items_text);
					title.setText(getText(R.string.search_title));
				} else {
					setHeader();
				}
				
				// Rebuilds the spinner labels from the restored sort types and reselects the
				// restored position.
				setSortOptions(sortTypes);
	        }
	       
	        setFilterTypeButtons();

	        setSortEnabledIfMultipleResults();
	        productListAdapter.notifyDataSetChanged();
			// Fetches only when the list is still empty, and queues the page-view analytics either
			// way.
			handleIntent(getIntent());
		}
	}

	/**
	 * Syncs the radio buttons with filterType after a restore or after a pre-fetched filter is
	 * adopted.
	 */
	private void setFilterTypeButtons() {
		switch(filterType) {
		case ALL:
			filterAll.setChecked(true);
			break;
		case ELECTRONIC:
			filterElectronic.setChecked(true);
			break;
		case INSTORE:
			filterInStore.setChecked(true);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	protected void onRestart() {
		super.onRestart();
		if (!isFinishing()) {
			// A return to this screen re-reports the page view with no sort value (-1).
			queueAnalyticsOnlyAfterFirst(Analytics.browsePageView(appSection, keyword, categoryHeirarchy, -1));
		}
	}
	
	/**
	 * Called when searching from the search button.
	 * @param keyword Keyword
	 */
	public void onExternalSearch(String keyword) {
		// Starts a fresh first page: clears rows, shows the empty view while loading, and disables
		// the filter buttons until onPostExecute enables them again.
		searchProducts.clear();
		
		View empty = findViewById(android.R.id.empty);
		empty.setVisibility(View.VISIBLE);
		
		setHeader();
		
		Params p = new Params();
		p.page = 1;
		p.numPerPage = numPerPage;
		p.searchTerm = keyword;
		p.typeOfFetch = Params.SEARCH;
		p.sortPreference = sortPreference;
		p.filterType = filterType;
		
		this.keyword = keyword;
		
		// A total of 0 makes onLastListItemDisplayed skip paging until the first page reports the
		// real total.
		totalNumberResults = 0;
		nextPage = 1;
		enableFilters(false);
		FetchFromNetwork backgroundFetch = new FetchFromNetwork();
		backgroundFetch.execute(p);
		watchAsyncTask(backgroundFetch);
	}
	
	/**
	 * Called when browsing from a category page.
	 * @param node The node.
	 */
	public void onExternalBrowse(String node) {
		searchProducts.clear();
		
		View empty = findViewById(android.R.id.empty);
		empty.setVisibility(View.VISIBLE);
		
		setHeader();
		
		Params p = new Params();
		p.page = 1;
		p.numPerPage = numPerPage;
		p.searchTerm = node;
		p.typeOfFetch = Params.BROWSE;
		p.sortPreference = sortPreference;
		p.filterType = filterType;
		
		// The node is kept as keyword for analytics and as browseNode for requesting later pages.
		this.keyword = node;
		this.browseNode = node;
		
		totalNumberResults = 0;
		nextPage = 1;
		enableFilters(false);
		FetchFromNetwork backgroundFetch = new FetchFromNetwork();
		backgroundFetch.execute(p);
		watchAsyncTask(backgroundFetch);
	}
	
	/**
	 * Set the header according to 
	 * browse or search.
	 */
	private void setHeader() {
		// With no browseKeyword the title is the "browsing" string plus nodeTitle; otherwise it
		// reads "Searching" plus the keyword.
		TextView title = (TextView)findViewById(R.id.featured_items_text);
		if (browseKeyword == null) {
			title.setText(getString(R.string.browsing) + " " + this.nodeTitle);
		} else {
			title.setText("Searching " + browseKeyword);
		}
	}
		
	public void onSort(View v) {
		// Opens the sort spinner's dropdown, as if the spinner itself were tapped.
		sort.performClick();
	}
	
	private void setSortEnabled(boolean e) {
		sortButton.setEnabled(e);
	}
	
	/**
	 * Sorting is offered only when at least two products are loaded.
	 */
	private void setSortEnabledIfMultipleResults() {
		if (searchProducts != null && searchProducts.size() > 1) {
			setSortEnabled(true);
		} else {
			setSortEnabled(false);
		}
	}
	
	public void onFilterChanged(View v) {
		// A fetch in progress for the old filter is dropped before the new filter is applied.
		if (isAsyncTaskRunning()) {
			cleanupAsyncTask();
		}
		
		// If more than one button reads as checked, the later checks win, in the order all,
		// in-store, electronic.
		if (filterAll.isChecked()) {
			filterType = NetworkData.DELIVERY_TYPE.ALL;
		}
		
		if (filterInStore.isChecked()) {
			filterType = NetworkData.DELIVERY_TYPE.INSTORE;
		}

		if (filterElectronic.isChecked()) {
			filterType = NetworkData.DELIVERY_TYPE.ELECTRONIC;
		}

		// Marks an in-store choice so the next page-view event reports it once.
		if (filterGroup.isEnabled()) {
			if(filterType == NetworkData.DELIVERY_TYPE.INSTORE){
				filterFirst = true;
			}
		}
		
		// Clearing the rows makes handleIntent fetch again with the new filterType.
		productListAdapter.clear();
		handleIntent(getIntent());
	}
	
	/**
	 * Toggles each child button rather than the group itself, with a fresh view lookup.
	 */
	private void enableFilters(boolean enable) {
		RadioGroup filterGroup = (RadioGroup) findViewById(R.id.deliveryFilter);
		for (int i=0; i<filterGroup.getChildCount(); i++) {
			filterGroup.getChildAt(i).setEnabled(enable);
		}
	}
	
	protected void setSort(int position) {
		if (sortPreference != position) {
			// Flags the new sort for analytics, then clears the rows and refetches from page one.
			firstSort = true;
			sortPreference = position;
			productListAdapter.clear();
			handleIntent(getIntent());
		}
	}
	
	/**
	 * Browse mode stores nothing; only search terms go into the saved search history.
	 */
	private void addSearchHistory(String searchTerm) {
		if (this.screenMode == Params.BROWSE) {
			// Only remember keywords. Not nodes.
			return;
		}
		
		MobileRewards.globalSearchHelper.saveSearch(this,searchTerm);
	}
	
	/**
	 * Replaces the title with a no-results message and hides the loading view.
	 */
	private void onEmptySearch() {
		TextView title = (TextView)findViewById(R.id.featured_items_text);
		title.setText("No products matched your search.");
		View empty = findViewById(android.R.id.empty);
		empty.setVisibility(View.GONE);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	protected void onSaveInstanceState(Bundle outState) {
		// Each key here is read back in onCreate when the activity is recreated.
		super.onSaveInstanceState(outState);
		outState.putString("keyword", keyword);
		outState.putSerializable("products",(ArrayList<Product>) searchProducts);
		outState.putInt("nextPage", nextPage);
		outState.putInt("numPerPage", numPerPage);
		outState.putLong("totalNumberResults", totalNumberResults);
		outState.putString("browseNode", browseNode);
		outState.putString("nodeTitle", nodeTitle);
		outState.putInt("screenMode", screenMode);
		outState.putInt("sortPreference", sortPreference);
		outState.putSerializable("filterType",filterType);
		outState.putString("appSection",appSection);
		outState.putBoolean("firstSort", firstSort);
		outState.putBoolean("firstInStore", filterFirst);
		outState.putString("browseKeyword",browseKeyword);
		
		outState.putSerializable("sortTypes", (ArrayList<Integer>) sortTypes);
	}
	
	/**
	 * Called when the last list item is displayed on screen
	 * @param element The element visible
	 */
	protected void onLastListItemDisplayed(int element) {		
		if (!currentlyFetching) {
			// Paging continues while the total is unknown (-1) or larger than the loaded count.
			// Example: total 45 with 40 loaded requests page nextPage; total 40 with 40 loaded
			// does not.
			if (totalNumberResults == NOT_FETCHED || totalNumberResults > searchProducts.size()) {
				currentlyFetching = true;
				Params p = new Params();
				p.page = nextPage;
				p.numPerPage = numPerPage;
				// screenMode holds Params.SEARCH or Params.BROWSE and is passed straight through as
				// the fetch type.
				p.typeOfFetch = screenMode;
				p.sortPreference = sortPreference;
				p.filterType = filterType;
				
				if (screenMode == Params.SEARCH) {
					p.searchTerm = keyword;
				} else {
					p.searchTerm = this.browseNode;
				}
				
				FetchFromNetwork background = new FetchFromNetwork();
				// The page is appended in onPostExecute, not here, so existing rows stay on
				// screen.
				watchAsyncTask(background.execute(p));
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	protected void onNewIntent(Intent intent) {
		// Storing the intent means later filter and sort changes, which call
		// handleIntent(getIntent()), reuse this request; clearing the list forces a fresh fetch.
		setIntent(intent);
		
		searchProducts.clear();
		
		handleIntent(intent);
	}

	/**
	 * Handle the intent.
	 * @param intent Intent
	 */
	private void handleIntent(Intent intent) {
		// Two independent checks on the action pick search or browse mode; in both a fetch starts
		// only when no rows are loaded.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			screenMode = Params.SEARCH;
			
			appSection = "search";
			
			String query = intent.getStringExtra(SearchManager.QUERY);
			categoryHeirarchy = intent.getStringArrayExtra(INTENT_BROWSE_PARAM_CATEGORY_HEIRARCHY);
			
			if (searchProducts.size() < 1) {
				onExternalSearch(query);
			}
		}
		
		if (INTENT_BROWSE_ACTION.equals(intent.getAction())) {
			screenMode = Params.BROWSE;
			
			appSection = "browse";
			
			String node = intent.getStringExtra(INTENT_BROWSE_PARAM_NODE);
			categoryHeirarchy = intent.getStringArrayExtra(INTENT_BROWSE_PARAM_CATEGORY_HEIRARCHY);
			
			if (searchProducts.size() < 1) {
				// A browse handed a non-empty product list from the previous screen skips the
				// network entirely.
				if (!isPreFetched(intent)) {
					onExternalBrowse(node);
				}
			}
		}
		
		// The sort is sent to analytics only right after a sort change; otherwise -1.
		int sendSort = -1;
		if (firstSort)
			sendSort = sortPreference;
		
		// The in-store flag is true only when the filter was just switched to in-store and is
		// still in-store.
		queueAnalyticsFirst(Analytics.browsePageView(appSection, keyword, categoryHeirarchy,sendSort,false,filterFirst && filterType == NetworkData.DELIVERY_TYPE.INSTORE));
		
		firstSort = false;
		filterFirst = false;
		
	
	}

	/**
	 * Use a pre-fetched products list, if it exists.
	 * This will allow us to connect from a search screen
	 * to a browse screen without loading.
	 * 
	 * @param intent
	 * @return Whether any pre-fetched products were loaded.
	 */
	private Boolean isPreFetched(Intent intent) {
		// Consumes the product list and sort types left in MobileRewards by the previous screen
		// and resets both to null, so a later intent cannot reuse them. Title, total, node,
		// keyword and filter come from the intent extras.
		Boolean isPF = false;
		List<Product> productList = MobileRewards.getProducts();
		if (productList != null) {
			sortTypes = MobileRewards.getSortTypes();
			setSortOptions(sortTypes);
			MobileRewards.setProducts(null);
			MobileRewards.setSortTypes(null);
			searchProducts.addAll(productList);
			this.nodeTitle = intent.getStringExtra(INTENT_BROWSE_PARAM_NODE_TITLE);
			// A missing total falls back to NOT_FETCHED, so paging continues until a
			// fetch reports the real total.
			this.totalNumberResults = intent.getLongExtra(INTENT_BROWSE_PARAM_NUM_RESULTS_TOTAL, NOT_FETCHED);
			this.browseNode = intent.getStringExtra(INTENT_BROWSE_PARAM_NODE);
			this.browseKeyword = intent.getStringExtra(INTENT_BROWSE_PARAM_KEYWORD);
			if (this.browseKeyword != null) {
				// A browse that came from a keyword is reported to analytics as a search.
				appSection = "search";
			}
			
			// Despite the key's name, this extra carries the whole delivery type.
			this.filterType = (NetworkData.DELIVERY_TYPE) intent.getSerializableExtra(INTENT_BROWSE_PARAM_INSTORE);
			
			setFilterTypeButtons();
			
			TextView title = (TextView)findViewById(R.id.featured_items_text);
			if (browseKeyword == null) {
				title.setText(getString(R.string.browsing) + " " + this.nodeTitle);
			} else {
				title.setText("Searching " + browseKeyword);
			}
			
			productListAdapter.setTotalRowsAvailable(totalNumberResults);
			productListAdapter.notifyDataSetChanged();
			setSortEnabledIfMultipleResults();
			// The handed-over list counts as the first page, so nextPage moves from 1 to 2.
			nextPage++;
			// An empty handed-over list returns false, so the caller fetches from the network
			// instead.
			if(searchProducts.size() > 0){
				isPF = true;
			}
		}
		return isPF;
	}
	
	public void onFilterHelp(View v){
		displayHelpDialog();
	}
	
	/**
	 * Maps each sort type id to the label at index id - 1. Example: types [3, 1] give the labels
	 * at indexes 2 and 0, so spinner position 0 means sort type 3. sortPreference is a spinner
	 * position, reselected at the end.
	 */
	private void setSortOptions(List<Integer> sortTypes) {
		this.sortTypes = sortTypes;
		ArrayAdapter<CharSequence> sortAdapter;
		if (sortTypes != null && sortTypes.size() > 0) {			
			CharSequence[] sortList = getResources().getTextArray(R.array.sort_array);
			CharSequence[] filteredSortList = new CharSequence[sortTypes.size()];
			int newIndex = 0;
			for (Integer i : sortTypes) {
				filteredSortList[newIndex] = sortList[i - 1];
				newIndex++;
			}
			
		    sortAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item, android.R.id.text1, filteredSortList);
		} else {
		    sortAdapter = ArrayAdapter.createFromResource(this,
					R.array.sort_array, android.R.layout.simple_spinner_item);
		}
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(sortAdapter);
		sort.setSelection(sortPreference);
	}
	
	private int computeRealSortPosition(int position) {
		// Turns a spinner position into a 0-based index into sort_array. Example: with types [3,
		// 1], position 0 gives 2, and doInBackground adds 1 to send sort 3; with no types,
		// position 2 gives 2, sent as 3.
		return sortTypes != null && sortTypes.size() > 0 ? sortTypes.get(position) - 1 : position;
	}
	
    private void displayHelpDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        // Do nothing
				    }
				});
		builder.setTitle("Filter By");
		// Rows 0, 1 and 2 of the help list correspond to all, in-store and electronic, matching
		// the switch below.
		HelpFilterListAdapter helpFilterAdapter =new HelpFilterListAdapter(this, 0, ProductFilterController.getFilterNames(), ProductFilterController.getFilterDescriptions()); 
		builder.setAdapter(helpFilterAdapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {		    		
		    	switch(which){
		    	case 0:
		    		filterAll.setChecked(true);
		    		break;
		    	case 1:
		    		filterInStore.setChecked(true);
		    		break;
		    	case 2:
		    		filterElectronic.setChecked(true);
		    		break;
		    	}
		    	
		    	// Picking a row checks that button and refetches exactly as a direct radio tap
		    	// would; the OK button only closes the dialog.
		    	onFilterChanged(null);
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Background fetch class from the newtork.
	 */
	private class FetchFromNetwork extends AsyncTask<Params, Void, Results> {
		@Override
		protected Results doInBackground(Params... p) {
			// Result codes: -1 by default and after a network error, 1 after a successful fetch, 0
			// after an authentication failure. fetchCategories fills fcop and metadata as out
			// parameters.
			NetworkData.SearchMetaData metadata = new NetworkData.SearchMetaData();
			List<Product> resultList = null;
			int adjustedSortPreference = computeRealSortPosition(p[0].sortPreference) + 1;
			Results r = new Results();
			r.result = -1;
			try {
				
				// Everything except keyword searches is fetched as a category browse
				if (p[0].typeOfFetch != Params.SEARCH) {
					NetworkData.FetchCategoriesOutPackage fcop = new NetworkData.FetchCategoriesOutPackage();
					
					MobileRewards.data
							.fetchCategories(p[0].searchTerm, fcop,
									p[0].page, p[0].numPerPage, adjustedSortPreference,
									p[0].filterType, browseKeyword, metadata);

					r.result = 1;
					resultList = fcop.productList;
				}
						

			} catch (NetworkException e) {
				// The stack trace is printed only in developer mode, and the result stays -1.
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					e.printStackTrace();
				}
			} catch (AuthenticationException e) {
				r.result = 0;
			}

			// Process Results
			if (resultList != null) {
				r.productList = resultList;
				r.totalNumberRowsAvailable = metadata.totalNumberRowsAvailable;
			}
			
			return r;
		}
		
		protected void onPostExecute(Results result) {
			// Runs on the UI thread, so the filter buttons always come back on, whatever the
			// outcome.
			enableFilters(true);
			
			if (result.result == 1) {
				
				// nextPage is not advanced yet, so a value above 1 means this result is page 2 or
				// later.
				if (nextPage > 1) {
					// Not first page break
					queueAnalyticsOnlyAfterFirst(Analytics.browsePageView(appSection, keyword, categoryHeirarchy, true));
				}
				
				// A reported total of 0 shows the no-results message and leaves nextPage
				// unchanged.
				if (result.totalNumberRowsAvailable == 0) {
					onEmptySearch();
				} else {
					if (result.productList != null
							&& result.productList.size() > 0) {
						// A non-empty page is appended, the term is saved to history, and the
						// server total is adopted.
						searchProducts.addAll(result.productList);
						addSearchHistory(keyword);
						totalNumberResults = result.totalNumberRowsAvailable;
						productListAdapter
								.setTotalRowsAvailable(result.totalNumberRowsAvailable);
					}

					// An empty page despite a non-zero total hides the adapter's loading row and
					// clamps the total to what is loaded. Example: total 45, 40 loaded, empty page
					// gives total 40, which stops further paging.
					if (result.productList != null
							&& result.productList.size() == 0) {
						productListAdapter
								.setOverrideSpinnerDisplayAndHide(true);
						totalNumberResults = searchProducts.size();
					}

					productListAdapter.notifyDataSetChanged();
					nextPage++;
				}
				
				setSortEnabledIfMultipleResults();
			}
						
			if (result.result == 0) {
				onAuthenitcationError();
			}
			
			// A network failure shows a notice and closes the screen.
			if (result.result == -1) {
				networkErrorNotice();
				finish();
			}

			// Cleared after every outcome so scrolling can request pages again.
			currentlyFetching = false;
		}
	}
	
	/**
	 * Carries one page back to the UI thread; result uses the same 1, 0 and -1 codes set in
	 * doInBackground.
	 */
	private class Results {
		List<Product> productList = null;
		long totalNumberRowsAvailable = 0;
		long result = 0;
	}
	
	/**
	 * One fetch request; the SEARCH and BROWSE values also serve as screenMode, and sortPreference
	 * is a spinner position that computeRealSortPosition converts.
	 */
	private class Params {
		public static final int UNDEFINED = 0;
		public static final int SEARCH = 1;
		public static final int BROWSE = 2;
		
		String searchTerm;
		int page = UNDEFINED;
		int numPerPage = UNDEFINED;
		int typeOfFetch = UNDEFINED;
		int sortPreference = 1;
		NetworkData.DELIVERY_TYPE filterType = NetworkData.DELIVERY_TYPE.ALL;
	}
}
