/*
 * Lists every app that can receive a plain-text ACTION_SEND, shows them as icon and label rows,
 * and sends the share straight to the chosen app's activity. A click stores the chosen
 * activityInfo and a subject on the shared sendIntent. A product share to an app other than
 * Facebook first gets a shortened link on a background task and then continues. continueProcessing
 * picks the message text by app, starts a copy of the intent aimed at that one activity, logs the
 * share and closes the dialog.
 */
package com.b2s.mobile.android.rewards.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {
	/**
	 * Added to the product's shareURL both for the Facebook text and for the long link sent off to
	 * be shortened.
	 */
	private static final String SHARE_TRACKING_URL_PARMS = "&ZID=a&TID=r";  // Url params to track application share requests
	private static final String FACEBOOK_NAME = "com.facebook";
	private static final String TWITTER_NAME = "com.twitter.android.PostActivity";
    /**
     * Filled once in the constructor; the adapter and the click listener both index this same list
     * by row position.
     */
    private List<Provider> providerList = new ArrayList<Provider>();
    /**
     * Reused across clicks, so each putExtra replaces the previous value under the same key.
     */
    private final Intent sendIntent = new Intent();
    /**
     * Null until a row is clicked; continueProcessing reads it and so must not run before a click.
     */
    private ActivityInfo activityInfo = null;
    private ListView list;
    private Product item = null;

    // constructor
    public ShareDialog(Context mContext, Product product) {
        super(mContext);
        item = product;
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        PackageManager pm = mContext.getPackageManager();
        // Each matching activity becomes one row, in the order the package manager returns them.
        final List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);
        for (int size = activities.size(), i = 0; i != size; ++i) {
            final ResolveInfo activity = activities.get(i);
            String label = activity.loadLabel(pm).toString();
            Drawable icon = activity.loadIcon(pm);
            providerList.add(new Provider(label, icon, activity));
        }

        // init screen
        setTitle(R.string.share_title);
        setContentView(R.layout.share);
        list = (ListView) findViewById(R.id.share_list);
        // The adapter is given providerList itself, so a clicked position maps to the same
        // Provider the row shows.
        ShareProviderViewAdapater adapter = new ShareProviderViewAdapater(mContext, R.layout.share_row, providerList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ShareProviderClickListener());
    }

    private void showProgressBar(final boolean showProgress) {
    	View list = findViewById(R.id.share_list);
    	// Disabling the list while a short link is fetched stops a second pick from replacing
    	// activityInfo before the fetch returns.
    	if (showProgress) {
    		setTitle(R.string.share_title_progress);
    		list.setEnabled(false);
    	} else {
    		setTitle(R.string.share_title);
    		list.setEnabled(true);
    	}
    }

    private void continueProcessing(String shortURL) {
		// Used when no fetch ran, or when the fetch returned null.
		if ( shortURL == null ) {
			shortURL = "http://link.example/share";
		}

		// Facebook is matched by a substring of the activity name and gets the long product link
		// with tracking parameters, not the short one; Twitter needs an exact class-name match;
		// every other app gets getOtherMessage, even when item is null.
		if (activityInfo.name.contains(FACEBOOK_NAME)) {
			if (item!=null) {
				String shareURL = item.shareURL + SHARE_TRACKING_URL_PARMS;
				Log.d("MobileRewards", shareURL);
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
			} else {
				sendIntent.putExtra(Intent.EXTRA_TEXT, MobileRewards.globalApplicationConfig.getFacebookMessage());
			}
		} else if (activityInfo.name.equals(TWITTER_NAME) ) {
			if (item==null) {
				sendIntent.putExtra(Intent.EXTRA_TEXT, MobileRewards.globalApplicationConfig.getTwitterMessage(shortURL));
			} else {
				sendIntent.putExtra(Intent.EXTRA_TEXT, MobileRewards.globalApplicationConfig.getTwitterMessage(item, shortURL));
			}
		} else {
			sendIntent.putExtra(Intent.EXTRA_TEXT, MobileRewards.globalApplicationConfig.getOtherMessage(item, shortURL));
		}

		// Working on a copy keeps the component off sendIntent, and the explicit component sends
		// the share straight to this app, with no chooser.
		final Intent sendOut = new Intent(sendIntent);
		sendOut.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));

		getContext().startActivity(sendOut);

		Analytics.share(activityInfo.applicationInfo.packageName);
		dismiss();
    }

    /** get a short url for the shared link */
    private void getShortUrl(final ActivityInfo activityInfo, final Intent sendIntent, final String longURL) {
    	// show the progress bar
    	showProgressBar(true);

    	// fetch a shortened URL
    	FetchFromNetworkShortURL	fetchShortUrl = new FetchFromNetworkShortURL();
    	// doInBackground runs off the UI thread; onPostExecute then runs on the UI thread, where
    	// starting an activity and closing the dialog are allowed.
    	fetchShortUrl.execute(longURL);
    }

    /** async task to get shortened url */
	private class FetchFromNetworkShortURL extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... args) {
			// A null result is handled later, because continueProcessing swaps in its default
			// link.
			String shortURL = MobileRewards.data.fetchShortUrl(args[0]);
			return shortURL;
		}

		protected void onPostExecute(String shortURL) {
			// Continues the share first, then enables the list and restores the title on the
			// now-closed dialog.
			continueProcessing(shortURL);

			// hide the progress bar
	    	showProgressBar(false);
		}
	}

    /** external click entry point. Continues processing directly, or first gets a short URL from net when a product is shared */
    private class ShareProviderClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions match providerList indexes because the adapter was built over this list.
            Provider p = providerList.get(position);
            activityInfo = p.info.activityInfo;

            // The subject is set on every click, before the path splits into sending now or
            // fetching a short link first.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, MobileRewards.globalApplicationConfig.getShareSubject());
            if (item==null || activityInfo.name.equals(FACEBOOK_NAME)) {
            	// continue without a product url
            	continueProcessing(null);
            } else {
            	// send link to create shortened version
                String shareURL = item.shareURL;
                // The tracking parameters are added before shortening, so the short link carries
                // them too.
                getShortUrl(activityInfo, sendIntent, shareURL + SHARE_TRACKING_URL_PARMS);
            }
        }
    }

    /** holds the views of a provider row */
    private class ProviderRowWrapper {
        View base;
        ImageView icon;
        TextView name;

        /**
         * Child views are looked up on first use and then kept, so a recycled row does not search
         * its layout again.
         */
        public ProviderRowWrapper(View base) {
            super();
            this.base = base;
        }

        public ImageView getIcon() {
            if (icon==null) icon = (ImageView) base.findViewById(R.id.share_icon);
            return icon;
        }

        public TextView getName() {
            if (name==null) name = (TextView) base.findViewById(R.id.share_name);
            return name;
        }
    }

    /** simple provider data object */
    private class Provider {
        public String name;
        public Drawable icon;
        public ResolveInfo info;

        public Provider(String name, Drawable icon, ResolveInfo info) {
            this.name = name;
            this.icon = icon;
            this.info = info;
        }
    }

    /** provider array list adapter */
    private class ShareProviderViewAdapater extends ArrayAdapter<Provider> {
        private Context context;
        private List<Provider> providerList;
        private int layoutId;

        public ShareProviderViewAdapater(Context context, int textViewResourceId, List<Provider> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.providerList = objects;
            this.layoutId = textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ProviderRowWrapper w;
            // A new row is inflated and tagged with a fresh wrapper; a recycled row gets its
            // wrapper back from the tag.
            if (row==null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(layoutId, parent, false);
                w = new ProviderRowWrapper(row);
                row.setTag(w);
            } else {
                w = (ProviderRowWrapper) row.getTag();
            }

            Provider p = providerList.get(position);
            // The text is stored as SPANNABLE rather than plain.
            w.getName().setText(p.name, TextView.BufferType.SPANNABLE);
            w.getIcon().setImageDrawable(p.icon);

            return row;
        }
    }
}
