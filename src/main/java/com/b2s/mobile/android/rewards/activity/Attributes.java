/*
 * Shows a product's attributes as name/value rows in a list and loads them from the network in the
 * background when none are at hand. onCreate reads the product, app section and category history
 * from the intent extras, and on recreation takes them from the saved state instead. It binds an
 * adapter to the productAttributes list, then starts a fetch if that list is still empty. On
 * success the fetch task appends to the same list, refreshes the adapter and queues a page view.
 * On failure it either hands off to the authentication error handling or shows a network notice
 * and closes the activity. onSaveInstanceState stores the product, the attributes and the
 * navigation context, so a recreated activity with attributes already loaded does not fetch again.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Attribute;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;

import java.util.ArrayList;
import java.util.List;

public class Attributes extends AuthenticatedActivity {

    private static final String INTENT_PARAM_APP_SECTION = "appSection";
    private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";

    private static final String SAVED_APP_SECTION = String.valueOf(ItemDetail.class) + ".appSection";
    private static final String SAVED_CATEGORY_HEIRACHY = String.valueOf(ItemDetail.class) + ".categoryHeirarchy";

    private Product product;

    private String[] categoryHiearchy;

    private ArrayList<Attribute> productAttributes = null;
    private AttributeListAdapter attributeListAdapter = null;

    protected boolean flinging = false;

    private ListView list = null;

    private String appSection = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing below runs if the activity is already finishing at this point, so no layout,
        // adapter or fetch is set up for it.
        if (!isFinishing()) {

            // Check for an intent
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                product = (Product) bundle.getSerializable("com.b2c.mobile.android.rewards.model.Product");
                appSection = bundle.getString(INTENT_PARAM_APP_SECTION);
                categoryHiearchy = bundle.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
            }

            setContentView(R.layout.attributes);
            list = (ListView) findViewById(android.R.id.list);

            // This one list instance is shared by the adapter and the fetch task, so whatever the
            // task adds shows up once the adapter is notified.
            productAttributes = new ArrayList<Attribute>();

            attributeListAdapter = new AttributeListAdapter(this, R.layout.attribute_row,
                    productAttributes);

            list.setAdapter(attributeListAdapter);
            list.setEmptyView(findViewById(android.R.id.empty));

            // Saved-state values override the intent extras read above. Restored attributes are
            // added into the existing list rather than replacing it, because the adapter keeps a
            // reference to that same instance.
            if (savedInstanceState != null) {
                product = (Product) savedInstanceState.getSerializable("product");
                appSection = savedInstanceState.getString(SAVED_APP_SECTION);
                categoryHiearchy = savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);

                productAttributes.addAll((ArrayList<Attribute>) savedInstanceState
                        .getSerializable("attributes"));
                attributeListAdapter.notifyDataSetChanged();
            }

            configureActionBar(ActionBarType.NORMAL);
            populateUtilityBar();
            populateProductHeader(product);

            // A fetch starts only when nothing was restored, for example on first launch or when
            // the saved list was empty.
            if (productAttributes.size() < 1) {
                onLastListItemDisplayed(0);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the product, its attributes and the navigation context
        outState.putSerializable("product", product);
        outState.putSerializable("attributes", productAttributes);

        outState.putStringArray(SAVED_CATEGORY_HEIRACHY, categoryHiearchy);
        outState.putString(SAVED_APP_SECTION, appSection);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isFinishing()) {
            queueAnalyticsOnlyAfterFirst(Analytics.attributesPageView(product, appSection,
                    categoryHiearchy));
        }
    }

    private void onLastListItemDisplayed(int currentPage) {
        // The page argument is ignored. The product id becomes params[0] in doInBackground, and
        // the running task is passed to watchAsyncTask.
        watchAsyncTask(new FetchFromNetwork().execute(product.productId));
    }

    /**
     * Holds the fetched array and a status code for the UI thread. The code stays at its default
     * of -1 unless the fetch sets it otherwise.
     */
    private class Results {
        Attribute[] attributeArray = null;

        // 1 = success, 0 = authentication error, -1 = network error
        long networkResult = -1L;
    }

    private class FetchFromNetwork extends AsyncTask<String, Void, Results> {

        @Override
        protected Results doInBackground(String... params) {
            Results results = new Results();

            try {

                // Runs off the UI thread, so it only fills in Results. Each caught exception type
                // maps to its own status code for onPostExecute.
                Attribute[] attributes = MobileRewards.data.fetchProductAttributes(params[0]);
                results.attributeArray = attributes;
                results.networkResult = 1L;

            } catch (NetworkException ne) {
                results.networkResult = -1L;

            } catch (AuthenticationException e) {
                results.networkResult = 0L;
            }

            return results;
        }

        @Override
        protected void onPostExecute(Results results) {

            // doInBackground sets only 1, 0 or -1, so exactly one of these three checks matches.
            // On success a null array adds no rows, but the page view is still queued.
            if (results.networkResult == 1L) {

                if (results.attributeArray != null) {
                    for (int x = 0; x < results.attributeArray.length; ++x) {
                        productAttributes.add(results.attributeArray[x]);
                    }

                    attributeListAdapter.notifyDataSetChanged();
                }

                queueAnalyticsFirst(Analytics.attributesPageView(product, appSection,
                        categoryHiearchy));
            }

            if (results.networkResult == 0L) {
                onAuthenitcationError(true);
            }

            // After a network failure the notice is shown and the activity closes instead of
            // staying on an empty list.
            if (results.networkResult == -1L) {
                networkErrorNotice();
                finish();
            }
        }
    }

    private static class AttributeListAdapter extends ArrayAdapter<Attribute> {

        private static class ViewHolder {
            TextView name;
            TextView value;
        }

        /**
         * This is the same list passed to the superclass, so it is the activity's
         * productAttributes.
         */
        private List<Attribute> brands;

        private LayoutInflater inflater;

        public AttributeListAdapter(Context context, int textViewResourceId, List<Attribute> objects) {
            super(context, textViewResourceId, objects);
            this.brands = objects;

            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            ViewHolder holder;
            // New rows are inflated and tagged with a holder once. Recycled rows reuse that
            // holder, so findViewById runs only for new rows.
            if (convertView == null) {
                // Inflate a view from the layout resource
                convertView = inflater.inflate(R.layout.attribute_row, null);

                // Setup the ViewHolder
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.attribute_name);
                holder.value = (TextView) convertView.findViewById(R.id.attribute_value);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Attribute attribute = brands.get(position);
            // Null entries and child views that were not found are skipped rather than cleared.
            if (attribute != null) {

                if (holder.name != null) {
                    holder.name.setText(attribute.getName());
                }

                if (holder.value != null) {
                    holder.value.setText(attribute.getValue());
                }
            }

            return convertView;
        }
    }
}
