/*
 * Replacement for com.google.zxing.integration.android.IntentIntegrator (ZXing's helper for calling
 * the Barcode Scanner app). The published com.google.zxing:android-integration has no static
 * initiateScan(String, Activity), so this is written from its one caller, AuthenticatedActivity.onScan.
 * The scanner app is another program: it answers through onActivityResult with this request code and
 * the scanned text in the "SCAN_RESULT" extra.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a barcode scan in the scanner app.
 */
public class IntentIntegrator {
	/**
	 * The request code the scan is started with; the activity's onActivityResult gets it back.
	 */
	public static final int REQUEST_CODE = 195543262;

	/**
	 * Starts the scanner activity that handles the given action, for result, from the given
	 * activity.
	 */
	public static void initiateScan(String action, Activity activity) {
		Intent intent = new Intent(action);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
