package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

/**
 * Shows the list of shipment or other info about redemption
 * 
 */
public class ShippingFAQ extends Activity {
	/**
	 * Marks a launch with no document type; onCreate then finishes without loading anything.
	 */
	public static final int TYPE_NOT_SPECIFICED = -1;
	public static final int TYPE_SHIPPING_FAQ = 0;
	public static final int TYPE_INSTORE_FAQ = 1;
	public static final int TYPE_TERMS_AND_CONDITIONS = 2;
	
	private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
	
	private static final String TYPE_NAME = "DOCUMENT_TYPE";
	private static final String INSTORE_FAQ = "faq_isp.html";
	private static final String SHIPPING_FAQ = "faq_shipping.html";
	private static final String TERMS_AND_CONDITIONS = "terms_and_conditions.html";
	
	/**
	 * Allow outsiders to create an intent that executes SHIPPING FAQ logic.
	 * 
	 * @param documentType
	 *            The type of document to view (basic shipping, in-store
	 *            shipping, TCs)
	 * 
	 * @return Intent Which can be called on the ShippingFAQ class.
	 */
	public static Intent launchDocument(Context context, int documentType) {
		// The type travels as an int extra under TYPE_NAME and is read back in onCreate.
		Intent startUp = new Intent(context, ShippingFAQ.class);
		startUp.putExtra(TYPE_NAME, documentType);
		return startUp;
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			WebView webview = new WebView(this);
			setContentView(webview);
			
			int documentType = getIntent().getExtras().getInt(TYPE_NAME, TYPE_NOT_SPECIFICED);
			if (documentType != TYPE_NOT_SPECIFICED) {
				webview.loadUrl(getAppropriateURL(documentType));
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Maps each known type to a page bundled in the app's assets.
	 */
	private String getAppropriateURL(int type) {
		String url = "";
		
		switch(type) {
		case TYPE_SHIPPING_FAQ:
			url = FILE_ANDROID_ASSET + SHIPPING_FAQ;
			break;
		case TYPE_INSTORE_FAQ:
			url = FILE_ANDROID_ASSET + INSTORE_FAQ;
			break;
		case TYPE_TERMS_AND_CONDITIONS:
			url = FILE_ANDROID_ASSET + TERMS_AND_CONDITIONS;
			break;
		}
		
		return url;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false shows no options menu on this document screen.
		return false;
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
