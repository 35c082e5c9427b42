package com.b2s.mobile.android.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.b2s.mobile.android.rewards.activity.CheckoutFlex;
import com.b2s.mobile.android.rewards.activity.ShippingFAQ;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.Product;

/**
 * This is the base class that defines all application level settings.  All application
 * and landscape build configurations should contain a class that derives from this.
 */
public class ApplicationConfig implements SecurityManager, FunctionalityManager, PushManager {
	///////////////////////////////////////////////////////////////////////////////////
	// Stock values for constants
	///////////////////////////////////////////////////////////////////////////////////
	/** The Tag to be associated with log calls when Developer Mode is activated.  **/
	private static final String TAG = "MobileRewards";
	
	/** Auto-register all users who run the App by allowing the base application to
	 *  use the static AUTO_REGISTER_CODE value.  **/
	private static final boolean AUTO_REGISTER = false;
		
	/** This is the special registration code allowed when auto registering users **/
	private static final String AUTO_REGISTER_CODE = "X";
	
	/** Where the app should send feedback.  **/
	private static final String SUPPORT_EMAIL = "feedback@support.example";
	/**
	 * Paired with SUPPORT_EMAIL when building a feedback message.
	 */
	private static final String SUPPORT_SUBJECT = "Rewards Feedback";
	
	////////////////////////////////////////////////////////////////////////////////////
	// Setting stock values for basic config
	////////////////////////////////////////////////////////////////////////////////////	
	public String getTag() {	
		// Tag used for log output. MobileRewards passes it to NetworkData as well.
		return TAG;
	}
	
	/**
	 * The base config never auto-registers. A subclass that overrides this to true is expected to
	 * use getAutoRegisterCode.
	 */
	public boolean isAutoRegister() {
		return AUTO_REGISTER;
	}
	
	public String getAutoRegisterCode() {
		return AUTO_REGISTER_CODE;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Connectivity/REST settings, taken from the build settings
	///////////////////////////////////////////////////////////////////////////////////	
	public String getRestDomain() { return MobileRewards.globalBuildConfig.getRestdomain(); }	
	/**
	 * Domain and directory are read from globalBuildConfig on every call. They follow whichever
	 * BuildSettings initMobileRewards installed.
	 */
	public String getRestDirectory() { return MobileRewards.globalBuildConfig.getRestdirectory(); }
	public String getSupportEmail() { return SUPPORT_EMAIL; }
	public String getSupportSubject() { return SUPPORT_SUBJECT; }
	public String getRestUrl() { return getRestDomain() + getRestDirectory(); }
	
	//////////////////////////////
	// CONSTANTS
	//////////////////////////////
	// The intent to scan a barcode
	private static final String SCAN_INTENT = "com.google.zxing.client.android.embedded.SCAN";
	/**
	 * Intent action for the embedded barcode scanner.
	 */
	public String getScanIntent() { return SCAN_INTENT; }	
	
	/** The EULA to be used inside the application.  Null means don't show. **/
	public String getEulaFileName() { return null; }
	
	//////////////////////////////
	// END CONSTANTS
	//////////////////////////////
	
	///////////////////////////////////////////////////////////////////////////////////
	// Functionality Manager implementation: this exposes on/off information
	// for particular application functionality that may differ from white
	// label to white label.
	///////////////////////////////////////////////////////////////////////////////////
	
	public void configureHomeUIForEarn(Activity activity) { };
	
	/** Allow user to always store password in private location.  Default is false. **/
	public boolean getSecureLoginInformation() { return false; }
	/** Require invalid emails to be handled on checkout.  **/
	public boolean requireValidEmailOnCheckout() { return false; }
	/** Show product reviews as part of getting the item detail.  Default is true.  **/
	public boolean showReviews() { return true; }
	/** The idle time in minutes.  **/
	public int getMaxIdleTime() { return 0; }
	/** Allow user to specify pick-up address.  Default is true.  **/
	public boolean AllowCustomPickUpAddress() { return true; }
	/** The key for the Analytics provider.  **/
	public String getAnalyticsKey() { return ""; }
	/** The id corresponding to the Analytics provider.  0 means no analytics provider is set.  **/
	public int getAnalyticsProvider() { return 0; }	
	/** Share this checkout purchase on facebook.  **/
	public boolean shareEnabled(){ return false; } 
	/** Send push to your friends on checkout.  **/
	public boolean pushEnabled(){ return false; } 
	/**
	 * %p is left in the text for the caller to substitute. The default ignores referenceCode.
	 */
	public String getTwitterMessage(String referenceCode){ return "I just purchased a %p with my MobileRewards points!"; }
	public String getFacebookMessage(){
		return "I just purchased a %p with my MobileRewards points!";
	}
	/**
	 * Same default text as the single-argument form. Product and reference code are not used here.
	 */
	public String getTwitterMessage(Product p, String referenceCode) {
		return "I just purchased a %p with my MobileRewards points!";
	}
	public String getShareSubject() {
		return "I just used points!";
	}
	public String getOtherMessage() {
		return "I just purchased a bunch of stuff with my MobileRewards points!";
	}
	/**
	 * Product and reference code are ignored by the default. Subclasses override this to use them.
	 */
	public String getOtherMessage(Product p, String referenceCode){
		return "I just purchased a %p with my MobileRewards points!";
	}	
	/** Display an alert to the user when no E-mail address was obtained from them.  **/
	public boolean checkValidEmailHome() { return true; }
	/** Display an alert to the user when no phone number was obtained from them.  **/
	public boolean checkValidPhoneHome() { return true; }
	/** Should the user be prompted before any share action.  **/
	public boolean isSpeedBumpOnShare() { return false; } 
	/** Hex color to denote that an in store item is available.  **/
	public String getInStoreHighlightColorAvailable() {return "#4CA21B"; } 
	/** Hex color to denote that an in store item is not available.  **/
	public String getInStoreHighlightColorUnavailable() {return "#AF3236"; } 
	///////////////////////////////////////////////////////////////////////////////////
	// End Functionality Manager implementation
	///////////////////////////////////////////////////////////////////////////////////
	
	
	//////////////////////////////////////////////////////////////////////////////////
	// The default facebook app id.  This allows different facebook accounts per
	// white labeled app.
	
	/** Override this with the specific branded app id for things like feeds, etc to work properly.  **/
	public String getFacebookApplicationId() {
		return "YOUR_FACEBOOK_APP_ID";
	}
	//////////////////////////////////////////////////////////////////////////////////
	
	/** Return an instance of the application settings object in the event the app
	 * expects the settings to be set via the configuration.
 	 */
	public ApplicationSettings getAutoRegisterApplicationSettings() {
		// Null means the configuration supplies no application settings of its own.
		return null;
	}

	////////////////////////////////////////////////////////////////
	// Support for messaging/reminding the users to enter 
	// registration information.
	////////////////////////////////////////////////////////////////
	/** Apps currently deriving from this version always return null since there is no
	 * reliable way to test if a new feature is installed.
	 * @return					the forgot intent if appropriate
	 */
	public Intent getForgotInfoIntent() {
		return null;
	}
	
	/**
	 * Provide registration intent for the application.  Null by default.
	 */
	public Intent getRegisterUserIntent() {
		return null;
	}
	////////////////////////////////////////////////////////////////

	
	//////////////////////////////////////////////////
	// Intents for interacting with all UI experiences
	//////////////////////////////////////////////////
	// Return the intents for things that are launched but hooked 
	// into the application from a UI perspective. These are
	// configured by overriding the following methods.
		
	/**
	 * Intent for launching custom app registration
	 * @param context the activity performing the launch
	 * @return the intent to be launched. Can be NULL
	 */
	public Intent getCustomRegistrationIntent(Context context) {
		// Null means no custom registration screen. Callers must handle a null intent.
		return null;
	}
	
	
	/** 
	 * @return registration documents intent
	 */
	public Intent getTermsAndConditionsIntent(Context context) {
		// The document index is passed through unchanged to ShippingFAQ.launchDocument.
		return ShippingFAQ.launchDocument(context, 2);
	}
	
	/** 
	 * @return activity to launch if applicable
	 */
	public Intent getPrivacyIntent(Context context) {
		// Null by default. Callers must treat it as "no privacy screen".
		return null;
	}
	
	/** 
	 * @return activity to launch to earn points on the web
	 */
	public Intent getEarnIntent(Context context) {
		return null;
	}
	
	/** 
	 * @return activity to launch to inbox (if applicable)
	 */
	public Intent getInboxIntent(Context context) {
		return null;
	}
	/**
	 *  Return the intent used to launch the checkout sequence.  This allows
	 *  the apps to be customized by implementing a unique checkout intent.
	 */
	public Intent getCheckoutIntent(Context context) {
		// The default checkout flow is CheckoutFlex. Apps replace it by overriding this method.
		return new Intent(context, CheckoutFlex.class);
	}	
	/**
	 * @return the legal footer to be used
	 */
	public View getLegalFooter(Context context) {
		// Null means no legal footer view is added.
		return null;
	}
	/**
	 * Check if an LFI is configured as the primary financial institution for this wrapped application
	 */
	public boolean isConfiguredForAlternativeFinancialInstitutions() {
		// The base config does not use an alternative financial institution.
		return false;
	}
	///////////////////////////////////////////////////////////////////////////////////
	// Persistence manager implementation: for controlling what data is
	// allowed to be persisted and how.
	///////////////////////////////////////////////////////////////////////////////////	
	@Override
	public boolean getAuthTokenPersistenceAllowed() {
		// The base config allows storing the auth token.
		return true;
	}


	@Override
	public boolean getPrivateDataPersistenceAllowed() {
		// MobileRewards checks this before writing the user to disk and before remembering the
		// last base hash. Returning false keeps user data for the session only.
		return true;
	}


	@Override
	public boolean getPrivateImageCache() {
		// When true, initMobileRewards switches RemoteImageView to a private cache before creating
		// the cache directory.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// End Persistence Manager implementation
	///////////////////////////////////////////////////////////////////////////////////	
	
	///////////////////////////////////////////////////////////////////////////////////
	// C2DM/Push Manager implementation: for defaulting support for these operations
	///////////////////////////////////////////////////////////////////////////////////	
	public String getXidKey(Context context) { return null; }
	/**
	 * Push hooks do nothing by default. getXidKey returns null, so callers must handle a missing
	 * key.
	 */
	public void registerForPushNotifications(Context context) { }	
	public void disableNotification(Context context) { }
	public void enableNotification(Context context) { }
	
	/**
	 * Repeating location update hooks do nothing in the base config.
	 */
	public void enableRepetitiveLocUpdate(Context context) { }
	public void disableRepetitiveLocUpdate(Context context) { }
	///////////////////////////////////////////////////////////////////////////////////
	// C2DM/Push Manager implementation                                             
	///////////////////////////////////////////////////////////////////////////////////
	
}
