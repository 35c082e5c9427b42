/*
 * Lets the user drill down through a category tree fetched from the network, one level at a time.
 * Each load runs a background task; a level of categories is pushed onto two parallel stacks
 * (category lists and titles) whose top entries drive the list and screen title, while a node that
 * returns products hands them to the Search screen through static holders on MobileRewards. Back
 * pops one level, and changing the delivery filter clears the stacks and restarts from the current
 * intent. The stacks, query, filter and section survive recreation through the saved instance
 * state.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.CategoryListAdapter;
import com.b2s.mobile.android.rewards.adapter.HelpFilterListAdapter;
import com.b2s.mobile.android.rewards.control.ProductFilterController;
import com.b2s.mobile.android.rewards.model.Category;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData.DELIVERY_TYPE;
import com.b2s.mobile.android.rewards.network.NetworkData.FetchCategoriesOutPackage;
import com.b2s.mobile.android.rewards.network.NetworkException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * <p/>
 * Screen For Maintaining Browse Rewards Functionality
 * <p/>
 * This screen gives a means for browsing through
 * the categories and eventually to actual rewards listings.
 */
public class Browse extends AuthenticatedActivity {

    /**
     * Extra keys are built from the class object's string form plus a suffix; handleIntent reads
     * the head node, and the section is only passed to analytics.
     */
    public static final String INTENT_BROWSE_HEAD_NODE = Browse.class + ".headnode";
    public static final String INTENT_BROWSE_SECTION = Browse.class + ".appSection";

    /**
     * Category id last requested by onLoad, where "-1" is the root as sent by launchBrowse; it is
     * saved across recreation but not otherwise read here.
     */
    private String headNode = "-1"; // default at the root

    /**
     * Backing list of the adapter; refreshDisplay and onLoad change it in place instead of
     * replacing it, so the adapter keeps seeing the same object.
     */
    private List<Category> categoryList = null;
    private CategoryListAdapter categoryListAdapter = null;
    /**
     * Parallel stacks: each category fetch pushes one entry onto both and back pops both, so their
     * sizes match and index 0 holds the root level, titled "Browse Rewards" or "Search Rewards".
     */
    private Stack<ArrayList<Category>> nodeStack = null;
    private Stack<String> titleStack = null;

    /**
     * Filled by the background task when a node returns products instead of categories; openSearch
     * forwards these together with the node id, title and total row count.
     */
    private List<Product> productList = null;

    private long productsTotalRows = 0;
    private String nodeToOpen = "";
    private String nodeTitleToOpen = "";
    private List<Integer> sortTypes = null;

    /**
     * Latest task started by onLoad, kept so onDestroy can cancel it.
     */
    private FetchFromNetwork backgroundFetch = null;

    private ListView list = null;
    private boolean currentlyFetching = false;
    /**
     * Sent with every fetch and forwarded to Search; onFilterChanged derives it from the radio
     * buttons.
     */
    private DELIVERY_TYPE filterType = DELIVERY_TYPE.ALL;
    /**
     * Search query when launched with ACTION_SEARCH, otherwise null; it is passed to every fetch,
     * so a search drills through categories restricted to the query.
     */
    private String keyword = null;
    private RadioButton filterAll;
    private RadioButton filterInStore;
    private RadioButton filterElectronic;
    private RadioGroup filterGroup;
    /**
     * Set when products open Search from a category level, so returning to this screen redraws
     * that level.
     */
    private Boolean refreshOnResume = false;

    /**
     * True once any category level has been shown for the current intent; it decides whether a
     * product result keeps this screen under Search or finishes it.
     */
    private Boolean hasCategories = false;
    private String appSection = null;

    /**
     * Set when the user switches to the in-store filter; reported with the next category-level
     * analytics event and then cleared.
     */
    private boolean filterFirst = false;

    /**
     * Handle Creation Of The Activity
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped entirely when the activity is already finishing, so no views or stacks
        // are created.
        if (!isFinishing()) {
            setContentView(R.layout.browse);

            // *** setting up views ***
            list = (ListView) findViewById(R.id.featured_list);
            filterAll = (RadioButton) findViewById(R.id.filterAll);
            filterInStore = (RadioButton) findViewById(R.id.filterInStore);
            filterElectronic = (RadioButton) findViewById(R.id.filterElectronic);
            filterGroup = (RadioGroup) this.findViewById(R.id.deliveryFilter);

            // The electronic option is only hidden, so it stays in the group and enableFilters
            // still toggles it.
            if(!MobileRewards.currentUser.isElectronicDeliveryEnabled()) {
                filterElectronic.setVisibility(View.GONE);
            }

            // Fresh empty stacks serve as the fallback when nothing usable is restored below.
            nodeStack = new Stack<ArrayList<Category>>();
            titleStack = new Stack<String>();

            categoryList = new ArrayList<Category>();
            categoryList = new ArrayList<Category>();
            categoryListAdapter = new CategoryListAdapter(this, R.layout.category_row, categoryList);
            list.setAdapter(categoryListAdapter);
            // A tapped row drills into that category: onLoad fetches its children and either
            // pushes a new level or hands off products.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                    String categoryId = categoryListAdapter.getItem(position).getCategoryId();
                    String title = categoryListAdapter.getItem(position).getName();

                    onLoad(categoryId, title);
                }
            });
            // *** end views set up ***

            configureActionBar(ActionBarType.SECOND_LINE_BROWSE);

            // recover the saved data
            if (savedInstanceState != null) {
                // Keys must match those written in onSaveInstanceState; "inStoreFirst" holds
                // filterFirst.
                headNode = savedInstanceState.getString("headnode");
                currentlyFetching = savedInstanceState.getBoolean("currentlyFetching");
                keyword = savedInstanceState.getString("keyword");
                filterType = (DELIVERY_TYPE) savedInstanceState.getSerializable("filterType");
                appSection = savedInstanceState.getString("appSection");
                filterFirst = savedInstanceState.getBoolean("inStoreFirst");

                //Attempt to set the saved stack information. They may not be the right class and so the casts must be checked.
                Serializable whatTypeOfNodeStack = savedInstanceState.getSerializable("nodeStack");
                Serializable whatTypeOfTitleStack = savedInstanceState.getSerializable("titleStack");

                // A Stack is used directly and an ArrayList is copied into a new Stack in the same
                // order, so index 0 stays the root and peek still returns the deepest level; any
                // other type leaves the empty stacks created above.
                if (whatTypeOfNodeStack instanceof Stack)
                    nodeStack = (Stack<ArrayList<Category>>) whatTypeOfNodeStack;
                if (whatTypeOfTitleStack instanceof Stack)
                    titleStack = (Stack<String>) whatTypeOfTitleStack;

                if(whatTypeOfTitleStack instanceof ArrayList){
                    ArrayList<String> maybeTitleStack = (ArrayList<String>) savedInstanceState.getSerializable("titleStack");
                    Stack<String> tempStack = new Stack<String>();
                    tempStack.addAll( maybeTitleStack);
                    titleStack = tempStack;
                }

                if(whatTypeOfNodeStack instanceof ArrayList){
                    ArrayList<ArrayList<Category>> maybeNodeStack = (ArrayList<ArrayList<Category>>) savedInstanceState.getSerializable("nodeStack");
                    Stack<ArrayList<Category>> tempStack = new Stack<ArrayList<Category>>();
                    tempStack.addAll( maybeNodeStack);
                    nodeStack = tempStack;
                }
            }

            // An empty node stack means no level was restored, so loading starts from the intent;
            // otherwise the restored top level is redrawn without a network call.
            if (nodeStack.size() < 1) {
                handleIntent(getIntent());
            } else {
                refreshDisplay();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isFinishing()) {
            //*************
            // Analytics
            //*************
            queueAnalyticsOnlyAfterFirst(
                    Analytics.browsePageView(
                            appSection,
                            keyword,
                            convertCategoryStack(titleStack, null)
                    )
            );

            // Redraws the level this screen showed before products opened Search, then clears the
            // flag so later resumes do nothing.
            if (refreshOnResume) {
                refreshDisplay();
                refreshOnResume = false;
            }
        }
    }

    /**
     * Creates an intent which will launch the Browse Rewards activity
     *
     * @param c the context launching the activity
     * @param appSection the app section reported to analytics
     * @return the intent starting Browse at the root node
     */
    public static Intent launchBrowse(final Context c, String appSection) {
        // Always starts at the root node "-1" as a plain browse, since no search action is set.
        final Intent startUp = new Intent(c, Browse.class);
        startUp.putExtra(INTENT_BROWSE_HEAD_NODE, "-1");
        startUp.putExtra(INTENT_BROWSE_SECTION, appSection);
        return startUp;
    }

    /**
     * Load the contents
     *
     * @param keyword the category head node to load
     * @param title the title of the category
     */
    public void onLoad(final String keyword, final String title) {
        // The progress bar shows and the list empties while the fetch runs, so the old level is
        // not left visible; the parameter named keyword holds a category id.
        final View empty = findViewById(R.id.home_progress_bar);
        empty.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.empty_text)).setVisibility(View.GONE);

        categoryList.clear();
        categoryListAdapter.notifyDataSetChanged();
        currentlyFetching = true;

        // Params captures the node, title and current filter now, so the task works with the
        // values as they were at the tap.
        final Params p = new Params();
        headNode = keyword;
        p.categoryHead = keyword;
        p.title = title;
        p.deliveryType = filterType;
        // Filters stay disabled until onPostExecute; onFilterChanged checks that state, so a
        // filter change during a fetch does not start a second load.
        enableFilters(false);

        backgroundFetch = new FetchFromNetwork();
        backgroundFetch.execute(new Params[]{p});
    }

    public void openSearch() {
        // Passes the product node found by the last fetch; products and sort types go through
        // static MobileRewards setters rather than extras.
        final Intent intent = new Intent(this, Search.class);

        intent.setAction(Search.INTENT_BROWSE_ACTION);
        intent.putExtra(Search.INTENT_BROWSE_PARAM_NODE, nodeToOpen);
        intent.putExtra(Search.INTENT_BROWSE_PARAM_NODE_TITLE, nodeTitleToOpen);
        intent.putExtra(Search.INTENT_BROWSE_PARAM_NUM_RESULTS_TOTAL, productsTotalRows);
        intent.putExtra(Search.INTENT_BROWSE_PARAM_INSTORE, filterType);
        // The hierarchy drops the root and appends the product node's title, e.g. titles [Browse
        // Rewards, Electronics] and node "TVs" give [Electronics, TVs].
        String[] categoryHierarchy = convertCategoryStack(titleStack, nodeTitleToOpen);
        intent.putExtra(Search.INTENT_BROWSE_PARAM_CATEGORY_HEIRARCHY, categoryHierarchy);

        if (keyword != null) {
            intent.putExtra(Search.INTENT_BROWSE_PARAM_KEYWORD, keyword);
        }

        MobileRewards.setProducts(productList);
        MobileRewards.setSortTypes(sortTypes);
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Everything onCreate restores is written here under the same keys.
        outState.putString("headnode", headNode);
        outState.putBoolean("currentlyFetching", currentlyFetching);
        outState.putSerializable("nodeStack", nodeStack);
        outState.putSerializable("titleStack", titleStack);
        outState.putString("keyword", keyword);
        outState.putString("appSection", appSection);
        outState.putSerializable("filterType", filterType);
        outState.putBoolean("inStoreFirst", filterFirst);

        super.onSaveInstanceState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the platform does not call onBackPressed itself, so the back key is
        // routed to it by hand; the event still goes to super afterwards.
        if (Build.VERSION.SDK_INT < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        TextView tv = (TextView) findViewById(R.id.empty_text);
        // Back first dismisses the empty-results message and redraws the current level, then pops
        // one level while more than one exists, and at the root finishes; e.g. with three levels
        // and the message showing, four presses are needed to leave.
        if (tv.getVisibility() == View.VISIBLE && nodeStack.size() >= 1) {
            tv.setVisibility(View.GONE);
            refreshDisplay();
        } else if (nodeStack.size() > 1) {
            nodeStack.pop();
            titleStack.pop();
            refreshDisplay();

            //*************
            //ANALYTICS
            //*************
            queueAnalyticsFirst(
                    Analytics.browsePageView(
                            appSection,
                            keyword,
                            convertCategoryStack(titleStack, null)
                    )
            );
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // An AsyncTask cancelled before it completes does not run onPostExecute, so a pending
        // result is not applied to a destroyed screen.
        if (backgroundFetch != null) {
            backgroundFetch.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * This is the main async task for pulling in the data
     */
    private class FetchFromNetwork extends AsyncTask<Params, Void, Integer> {

        /**
         * Result codes: 1 categories, 2 products, 3 nothing found, 0 authentication failure, and
         * -1 network failure, which is the initial value left unchanged by a NetworkException.
         */
        public static final int NET_NO_RESULTS = 3;
        public static final int NET_PRODUCTS = 2;

        /**
         * Carry the fetched level from the background thread to onPostExecute, which pushes it
         * onto the stacks on the UI thread.
         */
        private ArrayList<Category> fetchedCats = null;
        private String fetchedTitle = null;

        protected Integer doInBackground(final Params... p) {
            int result = -1;
            boolean isLoggedIn = false;

            final FetchCategoriesOutPackage fcop = new FetchCategoriesOutPackage();
            try {
                // fcop is an out-parameter filled by fetchCategories with categories, or products
                // with their count and sort types; the query in keyword is sent too.
                final Boolean isCategoriesReturned = MobileRewards.data.fetchCategories(p[0].categoryHead, p[0].deliveryType, keyword, fcop);

                ArrayList<Category> newCats = new ArrayList<Category>();
                // A non-empty category list wins even when products are also present; products are
                // only considered when the call returned false or gave no categories.
                if (isCategoriesReturned && fcop.categoryList != null && fcop.categoryList.size() > 0) {
                    newCats.addAll(fcop.categoryList);
                    fetchedCats = newCats;
                    fetchedTitle = p[0].title;
                    result = 1;

                } else if (fcop.productList != null && fcop.productList.size() > 0) {
                    // These fields are written here on the background thread and read later by
                    // openSearch.
                    productList = fcop.productList;
                    productsTotalRows = fcop.numResults;
                    nodeToOpen = p[0].categoryHead;
                    nodeTitleToOpen = p[0].title;
                    sortTypes = fcop.sortTypes;
                    result = NET_PRODUCTS;
                } else {
                    result = NET_NO_RESULTS;
                }

            } catch (NetworkException e) {
                // The stack trace is printed only in developer mode; result stays -1.
                if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
                    e.printStackTrace();
                }
            } catch (AuthenticationException e) {
                result = 0;
            }

            return result;
        }

        protected void onPostExecute(final Integer result) {

            // Filters are re-enabled for every result code, including failures.
            enableFilters(true);

            if (result == 1) {
                nodeStack.push(fetchedCats);
                titleStack.push(fetchedTitle);
                // During a search each loaded category level records the query in search history;
                // addSearchHistory skips a null keyword.
                addSearchHistory(keyword);
                hasCategories = true;
                refreshDisplay();

                //*************
                //Analytics
                //*************
                queueAnalyticsFirst(
                        Analytics.browsePageView(
                                appSection,
                                keyword,
                                convertCategoryStack(titleStack, null),
                                -1,
                                false,
                                filterFirst && filterType == DELIVERY_TYPE.INSTORE
                        )
                );
                // The in-store flag is reported only with the first level loaded after the switch.
                filterFirst = false;
            }
            if (result == 0) {
                onAuthenitcationError();
            }
            // A network failure shows a notice and closes the screen, even when deeper levels were
            // already shown.
            if (result == -1) {
                networkErrorNotice();
                finish();
            }
            if (result == NET_PRODUCTS) {
                // With a category level showing, this screen stays below Search and redraws on
                // return; when the first load of the intent gave products directly, the screen
                // finishes instead of staying behind Search with an empty list.
                if (hasCategories) {
                    refreshOnResume = true;
                }
                openSearch();
                if (!hasCategories) {
                    finish();
                }
            }

            // The stacks are left unchanged, so the previous level remains the top entry while the
            // empty message shows.
            if (result == NET_NO_RESULTS) {
                //*************
                //Analytics
                //*************
                queueAnalyticsFirst(
                        Analytics.browsePageView(
                                appSection,
                                keyword,
                                convertCategoryStack(titleStack, null),
                                -1,
                                false,
                                filterFirst && filterType == DELIVERY_TYPE.INSTORE,
                                true
                        )
                );

                onEmptySearch();
            }
        }
    }

    /**
     * This is for passing into the data
     */
    private class Params {
        /**
         * Defaults describe the root node with no filter.
         */
        public String categoryHead = "-1";
        public String title = "";
        public DELIVERY_TYPE deliveryType = DELIVERY_TYPE.ALL;
    }

    /**
     * This detects the help button being clicked
     */
    public void onFilterHelp(View view) {
        displayHelpDialog();
    }

    /**
     * This disables or enables the filter Group
     *
     * @param enabled True if they should be enabled, false otherwise
     */
    private void enableFilters(boolean enabled) {
        // Toggles every child of the group, including the hidden electronic button.
        for (int i = 0; i < filterGroup.getChildCount(); i++) {
            filterGroup.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Displays Dialog on keyword search filters
     */
    private void displayHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // The OK button only closes the dialog.
        builder.setTitle("Filter By");

        // Adapter containing Filter Names and Description
        HelpFilterListAdapter helpFilterAdapter = new HelpFilterListAdapter(this, 0,
                ProductFilterController.getFilterNames(), ProductFilterController.getFilterDescriptions());

        // Add List to Dialog, updating the filter on selection
        builder.setAdapter(helpFilterAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 checks All, 1 In-Store and 2 Electronic; any other position checks
                // nothing but still calls onFilterChanged, which restarts loading with the
                // unchanged filter when filters are enabled.
                switch (which) {
                    case 0: {
                        filterAll.setChecked(true);
                        break;
                    }
                    case 1: {
                        filterInStore.setChecked(true);
                        break;
                    }
                    case 2: {
                        filterElectronic.setChecked(true);
                        break;
                    }
                }
                onFilterChanged(null);
            }
        });

        // Create and show dialog
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Transform the Stack<String> into an array of Strings of that stack for analytic logging
     *
     * @param titleList the stack of category titles
     * @param lastLoadedTitle a title appended at the end, or null
     * @return the titles without the root, or null if titleList is null
     */
    private static String[] convertCategoryStack(Stack<String> titleList, String lastLoadedTitle) {
        //Convert titleList to String[]
        String[] analyticsCategorys = null;
        if (titleList != null) {
            // Cloning gives a separate stack, so removing the root does not change the caller's;
            // e.g. [Browse Rewards, Home, Kitchen] with null gives [Home, Kitchen], and an empty
            // stack with title "X" gives [X].
            Vector<String> tempTitleStack = (Vector<String>) titleList.clone();

            //Don't include root category as a hierarchy element
            if (tempTitleStack.size() > 0)
                tempTitleStack.removeElementAt(0);

            if (lastLoadedTitle != null)
                tempTitleStack.add(lastLoadedTitle);

            analyticsCategorys = tempTitleStack.toArray(new String[tempTitleStack.size()]);
        }
        return analyticsCategorys;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setting it here forces us past the onResume call
        refreshOnResume = false;

        // Storing the intent lets later filter changes restart from it through getIntent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Reset so that if the new intent's first load returns products, the screen finishes
        // rather than staying under Search.
        hasCategories = false;
        final TextView screenTitle = (TextView) findViewById(R.id.featured_items_text);
        String node;
        String title;

        // Search intents always start at root "-1" with the query kept in keyword; other intents
        // take the node from the extra and clear keyword.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keyword = intent.getStringExtra(SearchManager.QUERY);
            node = "-1";
            title = "Search Rewards";
        } else {
            keyword = null;
            node = intent.getStringExtra(INTENT_BROWSE_HEAD_NODE);
            title = "Browse Rewards";
        }
        appSection = intent.getStringExtra(INTENT_BROWSE_SECTION);
        screenTitle.setText(title);
        nodeStack.clear();
        titleStack.clear();

        // start fetching
        onLoad(node, title);
    }

    /**
     * Each checked button overwrites filterType in turn; the radio group leaves only one checked.
     */
    public void onFilterChanged(View v) {
        if (filterAll.isChecked()) {
            filterType = DELIVERY_TYPE.ALL;
        }
        if (filterInStore.isChecked()) {
            filterType = DELIVERY_TYPE.INSTORE;
        }
        if (filterElectronic.isChecked()) {
            filterType = DELIVERY_TYPE.ELECTRONIC;
        }

        // enableFilters toggles only the child buttons, so this reads the enabled state of one of
        // them. A change clears the browse history and restarts from the current intent with the
        // new filter.
        if (filterAll.isEnabled()) {
            // Switching to in-store marks filterFirst so the next loaded level reports it to
            // analytics.
            if (filterType == DELIVERY_TYPE.INSTORE) {
                filterFirst = true;
            }
            nodeStack.clear();
            titleStack.clear();
            handleIntent(getIntent());
        }
    }

    private void refreshDisplay() {
        final TextView title = (TextView) findViewById(R.id.featured_items_text);
        // Needs non-empty stacks, since Stack.peek throws EmptyStackException on an empty stack.
        title.setText(titleStack.peek());

        View filterBar = findViewById(R.id.filterBar);

        // The filter bar shows only at the top level; e.g. after one drill-down there are two
        // titles and it is hidden.
        if (titleStack.size() == 1) {
            filterBar.setVisibility(View.VISIBLE);
        } else {
            filterBar.setVisibility(View.GONE);
        }

        ArrayList<Category> load = nodeStack.peek();
        categoryList.clear();
        // Copies the top level into the adapter's list, so clearing that list later does not empty
        // the stack entry.
        categoryList.addAll(load);
        categoryListAdapter.notifyDataSetChanged();
    }

    private void onEmptySearch() {

        // The progress bar is hidden because no list will load for this node.
        findViewById(R.id.home_progress_bar).setVisibility(
                View.GONE);

        TextView tv = (TextView) findViewById(R.id.empty_text);
        tv.setVisibility(View.VISIBLE);
        String s = "There are no items that match your search.";
        tv.setText(s);
    }

    /**
     * Adds a new search term to search table
     */
    private void addSearchHistory(String searchTerm) {
        // Plain browsing has a null keyword and records nothing.
        if (searchTerm != null) {
            MobileRewards.globalSearchHelper.saveSearch(this, searchTerm);
        }
    }
}
