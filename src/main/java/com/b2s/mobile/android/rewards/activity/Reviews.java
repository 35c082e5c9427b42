/*
 * Shows a product's reviews in a list that loads page by page as the user scrolls to its end.
 * onCreate builds the list and adapter over productReviews, restores earlier pages from saved
 * state, and requests the first page when nothing is loaded. onLastListItemDisplayed starts a
 * FetchFromNetwork task when no request is running and more reviews remain. The task appends the
 * page, records the server's total and advances nextPage. totalNumberResults and fetchParams are
 * static, so every instance shares them and onCreate resets them. The adapter reads
 * totalNumberResults to decide whether the last row shows a loading indicator.
 */
package com.b2s.mobile.android.rewards.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Review;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class Reviews extends AuthenticatedActivity {

    private Product product = null;

    private ArrayList<Review> productReviews = null;
    private ReviewListAdapter reviewListAdapter = null;
    /**
     * Set when a page request starts and cleared only after a successful response, so repeated
     * scroll events cannot stack requests for the same page.
     */
    private boolean currentlyFetching = false;
    private static final int NOT_FETCHED = -1;
    private static long totalNumberResults = NOT_FETCHED; // used to indicate if
                                                          // this has been
                                                          // fetched
    private static Params fetchParams = null;
    /**
     * The page number sent with the next request; it starts at 0 and rises by one after each
     * successful fetch.
     */
    private int nextPage = 0;
    private int numPerPage = 8;
    private ListView list = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.isFinishing()) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                product = (Product) extras.getSerializable("com.b2c.mobile.android.rewards.model.Product");
            }

            setContentView(R.layout.product_review);

            list = (ListView) findViewById(android.R.id.list);
            productReviews = new ArrayList<Review>();
            reviewListAdapter = new ReviewListAdapter(this, R.layout.review_row, productReviews);
            list.setAdapter(reviewListAdapter);
            list.setEmptyView(findViewById(android.R.id.empty));

            // Replaces the static request object left by any earlier instance before this screen's
            // first request fills it.
            fetchParams = new Params();
            // a new screen has not fetched anything yet
            totalNumberResults = NOT_FETCHED;

            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // Fires when the last item is on screen. With 8 items, the first visible at 3
                    // and 5 visible, 3 + 5 >= 8 triggers a load. An empty list is skipped here
                    // because onCreate makes the first request itself.
                    if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        onLastListItemDisplayed(visibleItemCount - 1);
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            if (savedInstanceState != null) {
                product = (Product) savedInstanceState.getSerializable("product");
                // Restored reviews go into the same list the adapter already holds, so
                // notifyDataSetChanged below is enough to show them.
                productReviews.addAll((ArrayList<Review>) savedInstanceState
                        .getSerializable("reviews"));
                totalNumberResults = savedInstanceState.getLong("totalNumberResults");
                // A request still running belonged to the previous instance and never reports
                // here, so this instance starts with no request in progress.
                currentlyFetching = false;
                nextPage = savedInstanceState.getInt("nextPage");
                numPerPage = savedInstanceState.getInt("numPerPage");
                reviewListAdapter.notifyDataSetChanged();
            }

            configureActionBar(ActionBarType.NORMAL);
            populateUtilityBar();
            populateProductHeader(product);

            // With no restored reviews, the first page is requested at once; after a restore,
            // loading resumes only when the user scrolls to the end.
            if (productReviews.size() < 1) {
                onLastListItemDisplayed(0);
            }

        }
    }

    private void onLastListItemDisplayed(int index) {
        if (currentlyFetching) {// already fetching
            return;
        }

        // NOT_FETCHED forces the first request. After that, a request goes out only while the
        // server's total exceeds what is loaded: a total of 20 with 16 loaded fetches again, and
        // 20 with 20 stops.
        if (totalNumberResults == NOT_FETCHED || totalNumberResults > productReviews.size()) {
            currentlyFetching = true;

            // The shared Params object is filled just before the task starts, and doInBackground
            // reads it as params[0].
            fetchParams.page = nextPage;
            fetchParams.numPerPage = numPerPage;
            fetchParams.productId = product.productId;
            watchAsyncTask(new FetchFromNetwork().execute(fetchParams));

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("product", product);
        outState.putSerializable("reviews", productReviews);
        outState.putLong("totalNumberResults", totalNumberResults);
        outState.putBoolean("currentlyFetching", currentlyFetching);
        outState.putInt("nextPage", nextPage);
        outState.putInt("numPerPage", numPerPage);
        super.onSaveInstanceState(outState);
    }

    private class Params {
        int page = 0;
        int numPerPage = 0;
        String productId = null;
    }

    /**
     * networkResult is 1 on success, 0 on an authentication error and -1 on a network error;
     * totalRowsAvailable carries the total the server reported.
     */
    private class Results {
        Review[] reviewsArray = null;
        long networkResult = -1;
        long totalRowsAvailable = 0;
    }

    private class FetchFromNetwork extends AsyncTask<Params, Void, Results> {

        @Override
        protected Results doInBackground(Params... params) {
            Results result = new Results();
            result.networkResult = -1;
            // fetchProductReviews fills this metadata object alongside returning the page, which
            // is how the total row count comes back.
            NetworkData.SearchMetaData metadata = new NetworkData.SearchMetaData();
            try {
                Review[] reviews = MobileRewards.data.fetchProductReviews(params[0].productId,
                        params[0].page,
                        params[0].numPerPage, metadata);
                result.reviewsArray = reviews;
                result.totalRowsAvailable = metadata.totalNumberRowsAvailable;
                result.networkResult = 1;
            } catch (NetworkException e) {
                result.networkResult = -1;
            } catch (AuthenticationException e) {
                result.networkResult = 0;
            }
            return (result);
        }

        @Override
        protected void onPostExecute(Results result) {
            if (result.networkResult == 1) {
                if (result.reviewsArray != null) {
                    for (int i = 0; i < result.reviewsArray.length; i++) {
                        // Transfer copy to the adapter's array.
                        productReviews.add(result.reviewsArray[i]);
                    }
                }
                reviewListAdapter.notifyDataSetChanged();
                // The total and the page counter change only on success, so a failed request does
                // not skip a page.
                totalNumberResults = result.totalRowsAvailable;
                nextPage++;
                // Clearing the flag last lets the next scroll to the end request the following
                // page.
                currentlyFetching = false;
            }

            // After an authentication error currentlyFetching stays set, so this screen requests
            // no further pages.
            if (result.networkResult == 0) {
                onAuthenitcationError(true);
            }

            // A network error closes the screen after the notice instead of retrying.
            if (result.networkResult == -1) {
                networkErrorNotice();
                finish();
            }
        }
    }

    /**
     * Holds the same list the activity appends to, so getView reads newly added reviews after each
     * notifyDataSetChanged.
     */
    private static class ReviewListAdapter extends ArrayAdapter<Review> {
        private List<Review> reviews;
        private LayoutInflater inflater;

        /**
         * One static DateFormat in the default locale's date style formats every row of every
         * adapter instance.
         */
        private static DateFormat df = DateFormat.getDateInstance();

        public ReviewListAdapter(Context context, int textViewResourceId,
                List<Review> items) {
            super(context, textViewResourceId, items);
            reviews = items;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private static class ViewHolder {
            TextView user;
            TextView date;
            RatingBar rating;
            TextView content;
            TextView subject;
            LinearLayout progress;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) { // No view to re-use, inflate new one.
                view = inflater.inflate(R.layout.review_row, null);
                holder = new ViewHolder();
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.date = (TextView) view.findViewById(R.id.date);
                holder.subject = (TextView) view.findViewById(R.id.subject);
                holder.rating = (RatingBar) view.findViewById(R.id.rating);
                holder.progress = (LinearLayout) view.findViewById(R.id.itemLoading);
                holder.user = (TextView) view.findViewById(R.id.user);
                view.setTag(holder);
            } else { // item view has already been inflated so re-use the view.
                holder = (ViewHolder) view.getTag();
            }

            Review r = reviews.get(position);
            if (r != null) {

                // The last row shows the loading strip only while more reviews remain: with 8 of
                // 20 loaded, position 7 shows it, and once 20 of 20 are loaded it is hidden.
                if (holder.progress != null) {
                    if (position == reviews.size() - 1
                            && reviews.size() < totalNumberResults) {
                        holder.progress.setVisibility(View.VISIBLE);
                    } else {
                        holder.progress.setVisibility(View.GONE);
                    }
                }

                // Each child view is null-checked, so a row layout lacking one of them still fills
                // in the rest.
                if (holder.user != null) {
                    holder.user.setText(r.user);
                }

                if (holder.date != null) {
                    holder.date.setText(df.format(r.date));
                }

                if (holder.subject != null) {
                    holder.subject.setText(r.subject);
                }

                if (holder.rating != null) {
                    holder.rating.setRating(r.rating);
                }

                if (holder.content != null) {
                    holder.content.setText(r.content);
                }
            }
            return view;
        }
    }
}
