/*
 * Shows a product's long description as HTML-rendered text, fetching it in the background when it
 * is not already held. onCreate takes the product, app section and category list from the
 * launching intent and lets saved state override them. It then either renders a restored
 * description through refreshDisplay or starts FetchFromNetwork. The task's Result status picks
 * the outcome: success stores and renders the description and queues the page-view event, while an
 * authentication or network failure shows the matching notice and closes the screen. A progress
 * view covers the content until refreshDisplay swaps them back.
 */
package com.b2s.mobile.android.rewards.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;

public class ItemDescription extends AuthenticatedActivity {

    private Product product = null;
    /**
     * Raw HTML of the description. Null or empty means it still has to be fetched, and it is saved
     * across recreation so a restored screen renders without refetching.
     */
    private String description = null;
    private static final String SAVED_APP_SECTION = ItemDetail.class + ".appSection";
    private static final String SAVED_CATEGORY_HEIRACHY = ItemDetail.class
            + ".categoryHeirarchy";
    private static final String INTENT_PARAM_APP_SECTION = "appSection";
    private static final String INTENT_PARAM_CATEGORY_HISTORY = "categoryHistory";
    private String appSection = null;
    private String[] categoryHiearchy = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!this.isFinishing()) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                product = (Product) extras.getSerializable("com.b2c.mobile.android.rewards.model.Product");
                appSection = extras.getString(INTENT_PARAM_APP_SECTION);
                categoryHiearchy = extras.getStringArray(INTENT_PARAM_CATEGORY_HISTORY);
            }

            setContentView(R.layout.product_description);

            // Must follow setContentView, since setDetailProgressBar looks up views in that
            // layout; the content stays hidden behind the progress view until refreshDisplay runs.
            setDetailProgressBar(true);

            // Saved state is read after the intent extras, so values kept by a recreated instance
            // replace those from the launching intent.
            if (savedInstanceState != null) {
                product = (Product) savedInstanceState.getSerializable("product");
                description = savedInstanceState.getString("description");
                appSection = savedInstanceState.getString(SAVED_APP_SECTION);
                categoryHiearchy = savedInstanceState.getStringArray(SAVED_CATEGORY_HEIRACHY);
            }

            if (description != null && description.length() > 0) {
                refreshDisplay();
            } else {
                watchAsyncTask(new FetchFromNetwork().execute(new String[] { product.productId }));
            }
        }
    }

    public void refreshDisplay() {
        TextView tv = (TextView) findViewById(R.id.product_detail_long_description);
        // Html.fromHtml turns the markup into styled text, so tags in the description are rendered
        // rather than shown literally.
        Spanned spanned = Html.fromHtml(description);
        tv.setText(spanned);
        setDetailProgressBar(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        queueAnalyticsOnlyAfterFirst(Analytics.productDescPageView(product, appSection,
                categoryHiearchy));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("product", product);
        outState.putSerializable("description", description);
        outState.putStringArray(SAVED_CATEGORY_HEIRACHY, categoryHiearchy);
        outState.putString(SAVED_APP_SECTION, appSection);
        super.onSaveInstanceState(outState);
    }

    /**
     * True hides the description frame and shows the progress view, and false does the reverse, so
     * exactly one of the two is visible after each call.
     */
    private void setDetailProgressBar(Boolean b) {
        View rl = findViewById(R.id.product_description_frame);
        View pb = findViewById(R.id.product_description_progress);

        if (b) {
            rl.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        } else {
            rl.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
        }
    }

    /**
     * The status is -1 when the fetch threw a network error or returned null, 0 on an
     * authentication error, and 1 when a description arrived.
     */
    private class Result {
        String description = null;
        int status = -1;
    }

    private class FetchFromNetwork extends AsyncTask<String, Void, Result> {

        @Override
        protected Result doInBackground(String... params) {
            Result out = new Result();
            try {
                String result = MobileRewards.data
                        .fetchProductDescription(params[0]);
                // A null description leaves status at -1, so onPostExecute treats it like a
                // network failure and closes the screen.
                if (result != null) {
                    out.status = 1;
                    out.description = result;
                }
            } catch (NetworkException e) {
                if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
                    e.printStackTrace();
                }
            } catch (AuthenticationException e) {
                out.status = 0;
            }
            return out;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the UI thread after doInBackground, so it may set the description field and
            // touch the views directly.
            if (result.status == 1) {
                description = result.description;
                refreshDisplay();
                queueAnalyticsFirst(Analytics.productDescPageView(product, appSection,
                        categoryHiearchy));
            } else if (result.status == 0) {
                onAuthenitcationError();
                finish();
            } else {
                networkErrorNotice();
                finish();
            }
        }
    }

}
