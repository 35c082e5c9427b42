/*
 * Builds the home screen for the signed-in user: a logo from app settings, the message of the day,
 * a greeting and the point balance. handleIntent does this setup both on first creation and when a
 * new intent reaches a running instance, choosing the wrapped layout when the intent action is the
 * wrapper marker. After the views are filled, it may show a one-time dialog about an invalid email
 * or phone. When push is enabled for the app, it prompts once for push registration or registers
 * again a user who agreed earlier. onResume refreshes the balance text and queues the home
 * page-view event each time the screen returns.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.util.LocalPreferences;
import com.b2s.mobile.android.util.Log;

public class NewHome extends AuthenticatedActivity {

	public static final String INTENT_LAUNCH_FROM_WRAPPER = NewHome.class + ".WRAPPER";

	private AuthenticatedActivity.MOTDClosedObject motdClosedObject = new AuthenticatedActivity.MOTDClosedObject();

	/**
	 * Builds the intent that opens this screen in wrapper mode. The marker action selects the
	 * wrapped layout, FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward instead of
	 * stacking a new one, and the intent is also stored in MobileRewards.wrapperHomeIntent.
	 */
	public static Intent launchHomeWrapper(Activity callingActivity){
		Intent newIntent = new Intent(callingActivity, NewHome.class);
		newIntent.setAction(INTENT_LAUNCH_FROM_WRAPPER);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MobileRewards.wrapperHomeIntent = newIntent;
		return newIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first because handleIntent reads the action from getIntent() rather
		// than from its argument; without it, the old intent's layout choice would be reused.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (!this.isFinishing()) {
			if(INTENT_LAUNCH_FROM_WRAPPER.equals(getIntent().getAction())){
				setContentView(R.layout.wrapped_home);
			} else {
				setContentView(R.layout.new_home);
			}

			//Set logo based on app settings.
			View logo = findViewById(R.id.home_logo);
			// Only a RemoteImageView logo is loaded from the app settings URL, with download
			// forced each time; any other view type in the layout is left as it is.
			if(logo instanceof RemoteImageView){
				RemoteImageView iv = (RemoteImageView) logo;
				iv.setURI(MobileRewards.getAppSettings().getImageURL());
				iv.setAlwaysDownload(true);
				iv.loadImage();
			}

    		//Message of the day display.
    		displayMOTD(this,motdClosedObject, MotdDisplayLocaiton.HOME);

			//User greeting display that preamble from the strings variable.
			((TextView) findViewById(R.id.user_greeting)).setText(getResources()
					.getText(R.string.user_greeting_preamble)
					+ " " + MobileRewards.currentUser.getNameDisplay() + ",");
			((TextView) findViewById(R.id.user_points)).setText(String
					.format("%,d", MobileRewards.currentUser.getBalance())
					+ " "
					+ MobileRewards.getAppSettings().getProgramPointsName());

			MobileRewards.globalApplicationConfig.configureHomeUIForEarn(this);

			// Runs on every handleIntent, but the dialog it can raise appears only while
			// MobileRewards.notifyInvaidEmail is true, and showing it clears that flag.
			validateUserInfo();

			pushNotificationRegistrationCheck();


		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A finishing activity is neither refreshed nor counted as a page view.
		if (!this.isFinishing()) {

			// Refresh the point balance shown on the home view.
			TextView pointView = (TextView) findViewById(R.id.user_points);
			if(pointView != null){
				// The balance may have changed while the screen was away. With a comma as the
				// locale's grouping separator, %,d shows 12345 as 12,345, followed by the
				// program's points name.
				pointView.setText(String
					.format("%,d", MobileRewards.currentUser.getBalance())
					+ " "
					+ MobileRewards.getAppSettings().getProgramPointsName());
			}

			queueAnalytics(Analytics.homePageView());
		}
	}

	/**
	 * User has selected to continue with the actual home view instead of the
	 * wrapper behavior.
	 *
	 * @param view
	 */
	public void onWrapperHome(View view){
		finish();
	}

	private void validateUserInfo() {

	    // True when the config asks for an email check or a phone check on the home screen; if
	    // neither is asked for, the method does nothing.
	    boolean isFirstTimeUserOnHomePage = MobileRewards.globalApplicationConfig.checkValidEmailHome() || MobileRewards.globalApplicationConfig.checkValidPhoneHome();

	    if (isFirstTimeUserOnHomePage && MobileRewards.notifyInvaidEmail) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder = builder
	    			.setTitle(getString(R.string.invalid_email_address))
	    			.setPositiveButton(android.R.string.ok, null);

			boolean showMessage = false;

			// Traced cases: an invalid email plus an invalid phone with phone checking on gives
			// the combined message; an invalid email alone gives the email message, and both of
			// these queue the invalid-email event. A valid email with an invalid, checked phone
			// gives the phone message. Any other case shows nothing.
			if (!MobileRewards.currentUser.isValidEmail() && MobileRewards.globalApplicationConfig.checkValidEmailHome()) { // no
																							// valid
																							// email
				if (!MobileRewards.currentUser.isValidPhoneNumber() && MobileRewards.globalApplicationConfig.checkValidPhoneHome()) {
					builder = builder
							.setMessage(getString(R.string.invalid_email_phone_body));
	    		showMessage = true;
				} else {
					builder = builder
							.setMessage(getString(R.string.invalid_email_body));
	            showMessage = true;
				}
				queueAnalytics(Analytics.homePageInvalidEmailEvent());

			} else if (!MobileRewards.currentUser.isValidPhoneNumber() && MobileRewards.globalApplicationConfig.checkValidPhoneHome()) { // no valid phone
				builder = builder
						.setMessage(getString(R.string.invalid_phone_body));
    		    showMessage = true;
			}

			// Because the flag is cleared only when a dialog is actually shown, a user with
			// nothing to fix leaves it set for later visits.
			if (showMessage) {
			builder.show();
			// Set flag to false
			MobileRewards.notifyInvaidEmail = false;
			}
	    }
	}

    	/**
    	 * The PUSH_REGISTRATION_PROMPT preference limits the Yes/No prompt to the first visit
    	 * while that preference is unset. The answer is stored in PUSH_ENABLED and decides on
    	 * later visits whether to register again.
    	 */
    	private void pushNotificationRegistrationCheck() {
    		boolean pushEnabledForApp = MobileRewards.globalApplicationConfig.pushEnabled();

    		if(pushEnabledForApp) {
    			boolean previousPushRegPrompt = LocalPreferences.getBooleanPref("LocalPreferences.PUSH_REGISTRATION_PROMPT", false);

    			if (!previousPushRegPrompt) {
    				 // The prompt flag is written before the dialog is shown, so leaving the
    				 // screen without answering still counts as having been asked.
    				 LocalPreferences.setPreference("LocalPreferences.PUSH_REGISTRATION_PROMPT", true);

    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    			// Not cancelable, so the back key cannot dismiss it; only Yes or No closes it,
	    			// and each records PUSH_ENABLED.
	    			builder.setCancelable(false)
	    			.setTitle("Push Notification Registration")
	    			.setMessage("Would you like to register for push notifications?")
	    			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					LocalPreferences.setPreference("LocalPreferences.PUSH_ENABLED", true);
	    					MobileRewards.globalApplicationConfig.registerForPushNotifications(NewHome.this);
	    				}
	    			})
	    			.setNegativeButton("No", new DialogInterface.OnClickListener() {

	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				LocalPreferences.setPreference("LocalPreferences.PUSH_ENABLED", false);
	    				Log.d("push", "User does not want push notifications enabled.");
	    			}
	    			}).show();

    			}
    			else {
    				Log.d("push", "User previously asked to register for push notifications.");
    				boolean userEnabledPush = LocalPreferences.getBooleanPref("LocalPreferences.PUSH_ENABLED", false);

    				// A user who agreed earlier is registered again on every home visit; the XID
    				// is only logged and does not gate registration.
    				if (userEnabledPush) {
    					String xid = MobileRewards.globalApplicationConfig.getXidKey(this);

	    				if(xid != null) {
	    					Log.d("push", "Push XID is " + xid);
						}

    					MobileRewards.globalApplicationConfig.registerForPushNotifications(this);
    				}
    			}
    		}
    		else {
    			Log.d("push", "Push notifications are not enabled for the application.");
    		}
    	}
}
