/*
 * Shows one store's name, phone, address and hours, with a button that opens navigation to it.
 * handleIntent reads the product, app section and category history from the intent's extras and
 * the store from its record extra. The VIEW action only displays the store. The CHOOSE action also
 * shows a select button that finishes with RESULT_OK. The product, section and history are also
 * saved and restored across recreation and passed to every analytics call, including the one for
 * the directions button.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Store;
import com.b2s.mobile.android.util.MapsIntegration;

/**
 * Display store details and provides the ability to select this store.
 * 
 */
public class StoreDetail
    extends AuthenticatedActivity {

    /**
     * Extra keys read from every incoming intent; these values are only passed on to analytics.
     */
    private static final String INTENT_PARAM_PRODUCT_KEY = "com.b2c.mobile.android.rewards.model.Product";
    private static final String INTENT_PARAM_APP_SECTION = "appSection";
    private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";

    /**
     * Built the same way as StoreAvailability's constants, so both screens share the same VIEW
     * action and store extra key.
     */
    public static final String INTENT_VIEW_ACTION = String.valueOf(Search.class) + ".VIEW";

    public static final String INTENT_STORE_RECORD = String.valueOf(Search.class) + ".store";

    public static final String INTENT_CHOOSE_ACTION = String.valueOf(Search.class) + ".CHOOSE";

    /**
     * Keys under which onSaveInstanceState stores the app section and category history and
     * onCreate reads them back.
     */
    private static final String SAVED_APP_SECTION = String.valueOf(ItemDetail.class) + ".appSection";
    private static final String SAVED_CATEGORY_HEIRACHY = String.valueOf(ItemDetail.class) + ".categoryHeirarchy";

    private String[] categoryHiearchy;

    private Product product;

    private Store store = null;
    
    
    private String appSection = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        if ( isFinishing() )
            return;

        setContentView( R.layout.store_detail );

        final Button directionsButton = (Button)findViewById( R.id.store_directions );
        directionsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onDirections();
            }
        } );

        // State restored here is read before handleIntent, which then overwrites all three fields
        // whenever the intent has extras. An extra that is missing sets its field to null.
        if ( savedInstanceState != null )
        {
            product = (Product)savedInstanceState.getSerializable( "product" );
            appSection = savedInstanceState.getString( SAVED_APP_SECTION );
            categoryHiearchy = savedInstanceState.getStringArray( SAVED_CATEGORY_HEIRACHY );
        }

        // Runs after the layout is set because populateScreen and enabledStoreSelect look up views
        // in it.
        handleIntent(this.getIntent());

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Matches the early return in onCreate, so no page-view event is queued for an activity
    	// that is closing.
    	if(!isFinishing()){
    	queueAnalyticsOnlyAfterFirst(Analytics.storeDetailesPageView(product, appSection, categoryHiearchy, false));
    	}
    }
    
    protected void onDirections(){
    	// The last argument is true here and false for plain page views.
    	queueAnalytics(Analytics.storeDetailesPageView(product, appSection, categoryHiearchy, true));
    	// Uses the store set by handleIntent from the VIEW or CHOOSE intent.
    	MapsIntegration.openNavigation(this, store.getLatitude(), store.getLongitude(), store.storeName);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent( Intent intent )
    {
        this.setIntent( intent );
        handleIntent(intent);
        
    }

    private void handleIntent( Intent intent ) {
        // Extras are read before the action is checked, so the analytics fields are refreshed even
        // for an intent with neither action.
        Bundle extras = intent.getExtras();

        if ( extras != null )
        {
            product = (Product)extras.getSerializable( INTENT_PARAM_PRODUCT_KEY );
            appSection = extras.getString(INTENT_PARAM_APP_SECTION);
            categoryHiearchy = extras.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
        }

        // Each action sets store from the same record extra. With any other action, store and the
        // screen keep their previous values.
        if ( INTENT_VIEW_ACTION.equals( intent.getAction() ) )
        {
            // View store detail only
            store = (Store)intent.getSerializableExtra( INTENT_STORE_RECORD );
            populateScreen( store );
            queueAnalyticsFirst(Analytics.storeDetailesPageView(product, appSection, categoryHiearchy, false));
        }
        else if ( INTENT_CHOOSE_ACTION.equals( intent.getAction() ) )
        {
            // Choose the store
            // View the store detail and then exit with a selected result.
            store = (Store)intent.getSerializableExtra( INTENT_STORE_RECORD );
            populateScreen( store );

            // Only the CHOOSE path makes the select button visible; VIEW leaves its layout
            // visibility unchanged.
            enabledStoreSelect();
            queueAnalyticsFirst(Analytics.storeDetailesPageView(product, appSection, categoryHiearchy, false));
        }
    }

    private void enabledStoreSelect()
    {
        Button storeSelectButton = (Button)this.findViewById( R.id.store_select_button );
        storeSelectButton.setVisibility( View.VISIBLE );
        storeSelectButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                onStoreSelected();                
            }
        } );
    }

    private void onStoreSelected( )
    {
        // The result intent carries no extras, so it reports only that this screen's store was
        // accepted.
        Intent resultIntent = new Intent();
        setResult( RESULT_OK, resultIntent );
        finish();
    }

    private void populateScreen( Store theStore )
    {
        TextView storeName = (TextView)findViewById( R.id.store_name );
        storeName.setText( theStore.getName() );

        TextView storePhone = (TextView)findViewById( R.id.store_phone );
        storePhone.setText( theStore.getPhone() );

        TextView storeAddress = (TextView)findViewById( R.id.store_address );
        storeAddress.setText( theStore.getAddressDisplay() );

        TextView storeHours = (TextView)findViewById( R.id.store_hours );
        storeHours.setText( theStore.getHours() );
    }

    /*
     * (non-Javadoc)
     * @see com.b2s.mobile.android.rewards.activity.AuthenticatedActivity#
     * onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // No menu for this page
        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested()
    {
        // Returning false stops the search key from opening search on this screen.
        return false;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // The store is not saved because handleIntent reads it again from the retained intent on
        // recreation.
        outState.putSerializable( "product", product );
        outState.putStringArray( SAVED_CATEGORY_HEIRACHY, categoryHiearchy );
        outState.putString(SAVED_APP_SECTION, appSection);
        super.onSaveInstanceState( outState );
    }
}
