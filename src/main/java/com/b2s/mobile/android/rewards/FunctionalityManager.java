package com.b2s.mobile.android.rewards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.b2s.mobile.android.rewards.model.Product;

/**
 * This defines the set of things to be managed inside each customized tab.
 * This is optional.
 */
public interface FunctionalityManager {

	/**
	 * ApplicationConfig supplies the default for every method here. Subclasses override only what
	 * differs.
	 */
	public boolean requireValidEmailOnCheckout();
	
	/** To show any custom home UI information when viewing 
	 * in an enterprise kiosk or is-store-mode type of situation.
	 */
	public void configureHomeUIForEarn(Activity context);

	/** Returns true if product reviews should be shown.
	 */
	public boolean showReviews();

	/**
	 * The capitalized name is kept as is because ApplicationConfig implements this exact
	 * signature.
	 */
	boolean AllowCustomPickUpAddress();

	/**
	 * 		The key for the Analytics provider. Only set to something other than empty 
	 * when the provider is set to a real provider in the Analytics
	 * class.
	 */
	public String getAnalyticsKey();

	/** Which of the analytics provider to use.
	 * <li><b>0 - </b>No analytics provider is set.</li>
	 */
	public int getAnalyticsProvider();
	
	/**
	 * Implementations may return null. The base ApplicationConfig does.
	 */
	public Intent getRegisterUserIntent();
	
	public Intent getForgotInfoIntent();

	/**
	 * Implementations may return null, except the base, which launches a ShippingFAQ document.
	 */
	public Intent getTermsAndConditionsIntent(Context context);

	/**
	 * The intent methods below may return null. Callers must check before starting an activity.
	 */
	public Intent getCustomRegistrationIntent(Context context);
	
	public Intent getPrivacyIntent(Context context);

	public Intent getEarnIntent(Context context);

	public Intent getInboxIntent(Context context);

	/**
	 * Takes the same Context type as the other intent methods, written out in full.
	 */
	public Intent getCheckoutIntent(android.content.Context context);

	/**
	 *  Enable sharing of checkout purchases on facebook
	 * @return
	 */
	public boolean shareEnabled();

	/**
	 *  Enable push notifications on checkout purchases for your friends
	 * @return
	 */
	public boolean pushEnabled();
	/**
	 * Default text for the twitter message sent when a purchase is made
	 * productList will read "I just purchased a %p with my MobileRewards points!"
	 * Referral code will replace %c if null or empty, will default to the app store url
	 * @param referralCode
	 * @return
	 */
	public String getTwitterMessage(String referralCode);
	/**
	 * Default text for the facebook message sent when a purchase is made
	 * purchase wall will read "I just purchased a %p with my MobileRewards points!"
	 * @return
	 */
	public String getFacebookMessage();
	/**
	 * Default text for the twitter message sent when a purchase is made
	 * purchase wall will read "I just purchased a %p with my MobileRewards points!"
	 * Referral code will replace %c if null or empty, will default to the app store url
	 * @param referralCode
	 * @return
	 */
	public String getTwitterMessage(Product p, String referralCode);
	/*
	 * Default text for message for other sharing options, "I just used points!"
	 */
	public String getShareSubject();
	/**
	 * Default text for the other message sent when a purchase is made
	 * @return
	 */
	public String getOtherMessage();
	/**
	 * Default text for the other message sent when a purchase is made
	 * Purchase wall will read "I just purchased a %p with my MobileRewards points!"
	 * Referral code will replace %c if null or empty, will default to the app store url
	 * @param referralCode
	 * @return
	 */
	public String getOtherMessage(Product p, String referralCode);
	/**
	 * Toggle the share speed bump before actually interacting with the specific app
	 * @return
	 */
	public boolean isSpeedBumpOnShare();
	/**
	 * Color to be used when product has available inventory for in store pick up.
	 * Should be of the form '#000000'
	 * @return
	 */
	public String getInStoreHighlightColorAvailable();
	
	/**
	 * Color to be used when product does not contain available inventory for in store pick up.
	 * Should be of the form '#000000'
	 * @return
	 */
	public String getInStoreHighlightColorUnavailable();
	
	/**
	 * Check if the user's home email is valid
	 * @return
	 */
	public boolean checkValidEmailHome();
	
	/**
	 * Check if the user's home phone number is valid
	 * @return
	 */
	public boolean checkValidPhoneHome();
	
	
	/**
	 * @return the legal footer for the application
	 */

	public View getLegalFooter(Context c);
	

	
	/**
	 * Check if an LFI is configured as the primary financial institution for this wrapped application
	 */
	public boolean isConfiguredForAlternativeFinancialInstitutions();
	

}
