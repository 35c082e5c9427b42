package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.util.EULA;
import com.b2s.mobile.android.util.LocalPreferences;
import com.b2s.mobile.android.util.Log;

import java.text.NumberFormat;

/**
 * Shows user's account information and allows the user to perform
 * account-specific tasks such as view their inbox.
 * 
 * 
 */
public final class Account extends AuthenticatedActivity {

	private static final String PUSH_NOTIFICATION_DIALOG_TITLE = "Push Notifications";
	private static final String PUSH_LOCATION_DIALOG_TITLE = "Location Awareness";
	private static final String PUSH_NOTIFICATIONS_DIALOG_MESSAGE = "Push notifications are currently disabled.\n\nDo you wish to receive push notifications about products and services you are interested in?";
	private static final String PUSH_LOCATION_DIALOG_MESSAGE = "Push notifications must be enabled in order to allow location awareness.\n\nWould you like to turn on location awareness?";

	/**
	 * Shared static formatter, used only from populateScreen on the UI thread. Integer formatting
	 * groups digits by default locale, e.g. 12500 shows as "12,500" in US English.
	 */
	private static final NumberFormat nf = NumberFormat.getIntegerInstance();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished this activity, skip building the screen.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.account);

		// Clear the Previous Search Suggestions if the button was clicked on
		Button searchClear = (Button) findViewById(R.id.account_clear_search_button);
		searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				clearPreviousSearchSuggestions();
			}
		});

		// if push is enabled, display the push items.
		if (MobileRewards.globalApplicationConfig.pushEnabled()) {
			Button inboxButton = (Button) findViewById(R.id.account_inbox_button);
			inboxButton.setVisibility(View.VISIBLE);

			CheckBox enableCheckBox = (CheckBox) findViewById(R.id.account_notification_checkbox);
			enableCheckBox.setVisibility(View.VISIBLE);

			CheckBox locationCheckBox = (CheckBox) findViewById(R.id.account_location_checkbox);
			locationCheckBox.setVisibility(View.VISIBLE);
		}

		showAddressErrorIfNeeded(this);
		showPhoneErrorIfNeeded(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) {
			return;
		}
		// Fields are refreshed on every resume so balance and address reflect changes made
		// elsewhere.
		queueAnalytics(Analytics.accountPageView(false));
		populateScreen();
		
		// update push checkbox state
		CheckBox pushCheckBox = (CheckBox) findViewById(R.id.account_notification_checkbox);
		if(pushCheckBox != null){
			pushCheckBox.setChecked(LocalPreferences.getBooleanPref("LocalPreferences.PUSH_ENABLED", false));
		}
		
		// update location checkbox state
		CheckBox locationCheckBox = (CheckBox) findViewById(R.id.account_location_checkbox);
		if(locationCheckBox != null){
			// Location shows as checked only while push is also on. Its preference survives push
			// being turned off, so it returns when push does.
			locationCheckBox.setChecked(
					LocalPreferences.getBooleanPref("LocalPreferences.PUSH_LOCATION_ENABLED", false) &&
					LocalPreferences.getBooleanPref("LocalPreferences.PUSH_ENABLED", false));
		}
	}

	/**
	 * Displays the push message inbox, offering to enable push notifications first
	 * if they are turned off.
	 * 
	 * @param v
	 *            this is attached the Inbox button
	 */
	public void onInbox(final View v) {
		// Preference keys are literal strings and must be spelled identically at every use.
		if (LocalPreferences.getBooleanPref("LocalPreferences.PUSH_ENABLED", false)) {
			Intent intent = MobileRewards.globalApplicationConfig.getInboxIntent(this);
			// REORDER_TO_FRONT brings an existing inbox back instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setTitle(PUSH_NOTIFICATION_DIALOG_TITLE).setMessage(PUSH_NOTIFICATIONS_DIALOG_MESSAGE)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						LocalPreferences.setPreference("LocalPreferences.PUSH_ENABLED", true);
						String xid = MobileRewards.globalApplicationConfig.getXidKey(Account.this);
						if(xid != null){
							MobileRewards.globalApplicationConfig.enableNotification(Account.this);
						}
						else{
							MobileRewards.globalApplicationConfig.registerForPushNotifications(Account.this);
						}
						// The preference is now true, so this call takes the first branch and
						// opens the inbox.
						onInbox(v);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Log.d("push", "User selected not to enable push notifications.");
					}
				}).show();
		}
	}

	/**
	 * Turns push notifications on or off according to the checkbox state. 
	 * 
	 * @param v
	 *            this is attached the checkbox.
	 */
	public void onEnablePush(final View v) {
		// The click has already toggled the box, so isChecked is the requested new state.
		boolean newPushState = ((CheckBox)v).isChecked();
		LocalPreferences.setPreference("LocalPreferences.PUSH_ENABLED", newPushState);

		if(newPushState){
			String xid = MobileRewards.globalApplicationConfig.getXidKey(this);
			
			Log.d("Push", "Account: Enable push notification for XID: " + xid);
			
			if(xid != null){			//if we already have an XID just enable, otherwise try to register.
				MobileRewards.globalApplicationConfig.enableNotification(this);
			}
			else{
				MobileRewards.globalApplicationConfig.registerForPushNotifications(this);
			}
			
			//if user had already enabled location service, then enabling push should also enable location
			boolean registerAsLocation = LocalPreferences.getBooleanPref("LocalPreferences.PUSH_LOCATION_ENABLED", false);
			if(registerAsLocation){
				// The lookup goes through this checkbox's parent, so both checkboxes must share a
				// parent view or nothing is updated.
				CheckBox locationCheckBox = (CheckBox) ( ((View)v.getParent()).findViewById(R.id.account_location_checkbox));
				if(locationCheckBox != null){
					locationCheckBox.setChecked(true);
				}
			}
		}
		else {
			// The location preference is deliberately left as is, only the box is unchecked.
			// Turning push back on restores location through the branch above.
			MobileRewards.globalApplicationConfig.disableNotification(this);
			CheckBox locationCheckBox = (CheckBox) ( ((View)v.getParent()).findViewById(R.id.account_location_checkbox));
			if(locationCheckBox != null){
				locationCheckBox.setChecked(false);
			}
		}
			
	}// end onEnablePush
	
	/**
	 * Turns location awareness on or off according to the checkbox state. 
	 * 
	 * @param v
	 *            this is attached the checkbox.
	 */
	public void onEnableLocation(final View v) {
		boolean newLocationState = ((CheckBox)v).isChecked();

		if(newLocationState){	//turning location ON
			
			//check if Push is enabled
			boolean pushState = LocalPreferences.getBooleanPref("LocalPreferences.PUSH_ENABLED", false);

			if(pushState){ //nothing to do
				// Push is already on, so location can be enabled directly without prompting.
				LocalPreferences.setPreference("LocalPreferences.PUSH_LOCATION_ENABLED", true);
				MobileRewards.globalApplicationConfig.enableRepetitiveLocUpdate(this);
				return;
			}
					
			//prompt user that location requires push to be enabled
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setTitle(PUSH_LOCATION_DIALOG_TITLE).setMessage(PUSH_LOCATION_DIALOG_MESSAGE)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						
						LocalPreferences.setPreference("LocalPreferences.PUSH_ENABLED", true);
						String xid = MobileRewards.globalApplicationConfig.getXidKey(Account.this);

						if(xid != null){
							MobileRewards.globalApplicationConfig.enableNotification(Account.this);
						}
						else{
							MobileRewards.globalApplicationConfig.registerForPushNotifications(Account.this);
						}

						//also check the push CheckBox, since location requires push
						CheckBox pushCheckBox = (CheckBox) ( ((View)v.getParent()).findViewById(R.id.account_notification_checkbox));
						if(pushCheckBox != null){
							pushCheckBox.setChecked(true);
						}
						
						// Push is now enabled, so this call takes the early path that saves the
						// location preference and starts updates.
						onEnableLocation(v);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					// The click already checked the box, so declining unchecks it to match the
					// unchanged preference.
					public void onClick(final DialogInterface dialog, final int which) {
						Log.d("push", "User selected not to enable push notifications.");
						((CheckBox)v).setChecked(false);
					}
				}).show();
			
		}
		else{	//turning location OFF
			// Turning location off leaves push untouched.
			LocalPreferences.setPreference("LocalPreferences.PUSH_LOCATION_ENABLED", false);
			MobileRewards.globalApplicationConfig.disableRepetitiveLocUpdate(this);
		}
	}// end onEnableLocation
	
	
	/**
	 * Quick Checker to see if an error in the address needs to be displayed. Just checks to see if
	 * the address of the current user is valid to be displayed. 
	 * Static so that other activities showing the same view can use it.
	 * @param caller
	 */
	public static void showAddressErrorIfNeeded(final Activity caller) {
		View view = caller.findViewById(R.id.account_profile_address_error);
		if(view != null) {
			// MobileRewards.currentUser must be set before this runs; it is not null-checked.
			if(!MobileRewards.currentUser.isValidAddress()) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Quick Checker to see if an error in the email needs to be displayed. Just checks to see if
	 * the email of the current user is valid. 
	 * Static so that other activities showing the same view can use it.
	 * @param caller
	 */
	public static void showPhoneErrorIfNeeded(final Activity caller) {
		View view = caller.findViewById(R.id.account_profile_email_error);
		if(view != null) {
			if(!MobileRewards.currentUser.isValidEmail()) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shows the e-certificate warning if the current cart has any electronic delivery.
	 * @param caller
	 */
	public static void showECertWarningIfNeeded(final Activity caller) {
		View view = caller.findViewById(R.id.account_ecert_warning);
		if(view != null) {
			// MobileRewards.currentCart must be set before this runs; it is not null-checked.
			if(MobileRewards.currentCart.hasAnyElectronicDelivery()) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Toggles an error cell between showing its full text (tick hidden) and
	 * showing only 3 lines (tick visible).
	 * @param caller
	 * @param errorViewRes
	 * @param tickViewRes
	 */
	public static void manageCellExpantion(final Activity caller, final int errorViewRes, final int tickViewRes){
		// Both ids must exist in the caller's layout; neither view is null-checked.
		TextView errorTextView = (TextView)caller.findViewById(errorViewRes);
		View tickView = caller.findViewById(tickViewRes);
		boolean buttonPresd = false;

		// A visible tick means the text is collapsed to 3 lines. Each call flips the state,
		// starting from whatever the layout sets.
		if (tickView.getVisibility() == View.VISIBLE){
			buttonPresd = true;
			
		}
		else {
			buttonPresd = false;
		}
		
		if(buttonPresd)
		{
			//button pressed: make the error text view expand to the size of the text
			errorTextView.setMaxLines(Integer.MAX_VALUE);
			//and hide the tick
			tickView.setVisibility(View.GONE);
		}
		else{
			//make the error text show only 3 lines
			errorTextView.setMaxLines(3);
			tickView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * simple button Handler to expand or shrink the address error 
	 * @param v
	 */
	public void onAddressError(final View v) {
		manageCellExpantion(this, R.id.account_profile_address_error_text, R.id.row_tick_address);
	}
	
	/**
	 * simple button Handler to expand or shrink the email error 
	 * @param v
	 */
	public void onEmailError(final View v) {
		manageCellExpantion(this, R.id.account_profile_email_error_text, R.id.row_tick_email);
	}
	
	/**
	 * Set the view's fields onto the screen.
	 * 
	 */
	private void populateScreen() {
		User currentUser = MobileRewards.currentUser;
		
		TextView nameView = (TextView) findViewById(R.id.account_name);
		nameView.setText(currentUser.getFirstName() + " " + currentUser.getLastName());

		TextView balanceView = (TextView) findViewById(R.id.account_balance);
		balanceView.setText(String.valueOf(nf.format(currentUser.getBalance())));
		
		TextView balanceUnitView = (TextView) findViewById(R.id.account_balance_unit);
		// The unit label comes from application settings, not from the user record.
		balanceUnitView.setText(MobileRewards.getAppSettings().getProgramPointsName());
		
		TextView shippingAddressView = (TextView) findViewById(R.id.account_shipping_address);
		shippingAddressView.setText(currentUser.getAddressDisplay());
	}
	
	private void clearPreviousSearchSuggestions(){
		// Clear the Recent Searches Suggestion
		MobileRewards.globalSearchHelper.clearHistory(this);
		// And notify the user that the recent search history has been deleted.
		Toast msg = Toast.makeText(this, "Your search history has been cleared.", Toast.LENGTH_LONG);
        msg.show();
        // The same page-view event as in onResume, but with true, sent after a history clear.
        queueAnalytics(Analytics.accountPageView(true));
	}
	
	/**
	 * Shows the EULA license agreement.
	 * @param v
	 */
	public void onEULA(final View v) {
		EULA.showEULADisplayOnly(MobileRewards.globalApplicationConfig.getEulaFileName(), this );
	}
	
}
