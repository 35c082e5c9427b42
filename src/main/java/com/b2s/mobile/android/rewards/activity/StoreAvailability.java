/*
 * Shows a read-only list of a product's availability at stores. The list data arrives in the
 * launching intent: handleIntent builds a ProductAvailabilityListAdapter from it when the activity
 * is created, and again whenever a new intent is delivered. Each resume queues a
 * store-availability analytics event.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.adapter.ProductAvailabilityListAdapter;
import com.b2s.mobile.android.rewards.model.Product;

import java.util.ArrayList;

/**
 * Screen listing product availability at stores.
 * 
 */
public final class StoreAvailability
    extends AuthenticatedActivity {

    /**
     * String.valueOf on a Class yields "class " plus the qualified name, so with Search in this
     * package the action is "class com.b2s.mobile.android.rewards.activity.Search.VIEW", and the
     * extra key ends in ".store".
     */
    public static final String INTENT_VIEW_ACTION = String.valueOf(Search.class) + ".VIEW";

    public static final String INTENT_STORE_RECORD = String.valueOf(Search.class) + ".store";

    private ProductAvailabilityListAdapter productListAdapter = null;

    private ListView list = null;

    /**
     * Product list taken from the intent's INTENT_STORE_RECORD extra; it backs the adapter set on
     * the list.
     */
    private ArrayList<Product> availList = null;

    /*
     * (non-Javadoc)
     * @see com.b2s.mobile.android.rewards.activity.AuthenticatedActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // If the superclass's onCreate has already finished the activity, no layout is inflated
        // and no intent is handled.
        if ( this.isFinishing() )
        {
            return;
        }

        setContentView( R.layout.product_availability );

        TextView featuredItemsText = (TextView)findViewById( R.id.featured_items_text );
        featuredItemsText.setText( getResources().getString( R.string.store_availability_header ) );

        list = (ListView)findViewById( R.id.featured_list );
        list.setClickable( false );
        configureActionBar( ActionBarType.NORMAL );

        // Runs last because it needs the ListView found above to attach the adapter.
        handleIntent( getIntent() );

    }

    @Override
    protected void onResume() {
    	super.onResume();
		queueAnalytics(Analytics.storeCartAvailability());
    }

    /*
     * (non-Javadoc)
     * @see com.b2s.mobile.android.rewards.activity.AuthenticatedActivity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // No menu for this page
        return false;    
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent( Intent intent )
    {
        // Replaces the stored intent so later getIntent calls return this one, then rebuilds the
        // list from it.
        this.setIntent( intent );
        handleIntent( intent );
    }

    private void handleIntent( Intent intent )
    {

        // Only the VIEW action fills the list; an intent with any other or no action leaves the
        // previous adapter, or none, in place.
        if ( INTENT_VIEW_ACTION.equals( intent.getAction() ) )
        {
            availList = (ArrayList<Product>)intent.getSerializableExtra( INTENT_STORE_RECORD );
            productListAdapter = new ProductAvailabilityListAdapter( StoreAvailability.this, R.layout.product_row_availability, availList );
            list.setAdapter( productListAdapter );
        }
    }

}
