package com.galsavik.redeem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.ShippingFAQ;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.Product;
import com.galsavik.redeem.activity.RetailSearch;

/**
 * This class is required to integrate the overall application with MobileRewards.
 */
public final class ApplicationConfig extends com.b2s.mobile.android.rewards.ApplicationConfig {

	/*
	 * Return your aplication's tag.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.b2s.mobile.android.rewards.ApplicationConfig#getTag()
	 */
	@Override
	public String getTag() {

		return "GalsaVik";
	}

	/*
	 * True if this application uses auto-registration.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.b2s.mobile.android.rewards.ApplicationConfig#isAutoRegister()
	 */
	@Override
	public boolean isAutoRegister() {

		return true;
	}

	/*
	 * The auto registration code for your application
	 * 
	 * @see com.b2s.mobile.android.rewards.ApplicationConfig#getAutoRegisterCode()
	 */
	@Override
	public String getAutoRegisterCode() {

		return "YOUR_AUTO_REGISTER_CODE";
	}

	/*
	 * The EULA file name for your application.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.b2s.mobile.android.rewards.ApplicationConfig#getEulaFileName()
	 */
	@Override
	public String getEulaFileName() {

		return "terms_and_conditions.txt";
	}

	@Override
	public Intent getForgotInfoIntent() {

		return null;
	}

	@Override
	public String getAnalyticsKey() {

		return null;
	}
	
	
	@Override
	public Intent getRegisterUserIntent() {

		return null;
	}

	@Override
	public String getScanIntent() {

		return "com.google.zxing.client.android.galsavik.SCAN";
	}

	@Override
	public Intent getTermsAndConditionsIntent(Context c) {

		// The terms screen reuses ShippingFAQ's document launcher.
		return ShippingFAQ.launchDocument(c, 2);
	}

	@Override
	public int getMaxIdleTime() {

		return 0;
	}

	/*
	 * True if reviewing is enabled in your application.
	 * 
	 * @see com.b2s.mobile.android.rewards.ApplicationConfig#showReviews()
	 */
	@Override
	public boolean showReviews() {

		return true;
	}

	@Override
	public boolean AllowCustomPickUpAddress() {

		return true;
	}
	
	@Override
	public boolean getSecureLoginInformation() {

		return false;
	}
	
	
	@Override
	public boolean shareEnabled() {
		return false;
	}

	@Override
	public String getShareSubject() {
		return "";
	}

	@Override
	public String getFacebookMessage() {
		return "";
	}

	@Override
	public String getTwitterMessage(String shortURL) {
		return "";
	}

	@Override
	public String getTwitterMessage(Product p, String shortURL) {
		return "";
	}

	/**
	 * 
	 * Customize application settings for auto registration.
	 */
	@Override
	public ApplicationSettings getAutoRegisterApplicationSettings() {

		// A new object is built on every call, so a caller can change the returned settings
		// without affecting later calls.
		ApplicationSettings appSettings = new ApplicationSettings();

		// Two elements match the first and second element texts set below. Only the second one is
		// hidden.
		appSettings.setNumAuthenicationElements(2);
		appSettings.setImageURL("https://images.rewards.example/mobile/logo.jpg");
		// R here resolves to com.galsavik.redeem.R from this package, not to the library's
		// R.
		appSettings.setImageResource(R.drawable.uchooselogo);
		appSettings.setProgramId("40G");
		appSettings.setRegistrationCode("99999999");
		appSettings.setFirstElementText("User Name");
		appSettings.setSecondElementText("Password");
		appSettings.setFirstHidden(false);
		appSettings.setSecondHidden(true);
		appSettings.setProgramName("UChoose Rewards");
		appSettings.setProgramPointsName("Points");
		appSettings.setVarId("FSV");

		return appSettings;
	}

	@Override
	public boolean requireValidEmailOnCheckout() {

		return false; // Allow any email
	}

	@Override
	public int getAnalyticsProvider() {
		return 0;
	}

	@Override
	public boolean getAuthTokenPersistenceAllowed() {

		// Both the auth token and private data may be persisted for this client.
		return true;
	}

	@Override
	public boolean getPrivateDataPersistenceAllowed() {
		// enable persistence of private data for this client
		return true;
	}

	@Override
	public boolean checkValidEmailHome() {
		return false; // Does not require a valid email address.
	}

	@Override
	public boolean checkValidPhoneHome() {
		return false;
	}


    @Override
    public Intent getEarnIntent(Context c) {
        // The earn entry point opens the retail search screen.
        return new Intent(c, RetailSearch.class);
    }

    @Override
    public void configureHomeUIForEarn(Activity c) {
        // Both views must exist in the home layout. If they don't, findViewById returns null and
        // setVisibility throws.
        View earn = c.findViewById(R.id.home_earn_button);
        View lastRow = c.findViewById(R.id.last_row_buttons);

        // This requires currentUser to be set. When earn is enabled nothing is changed, so the
        // layout's own visibility applies.
        if (!MobileRewards.currentUser.isEarnEnabled()) {
            earn.setVisibility(View.GONE);
            lastRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isConfiguredForAlternativeFinancialInstitutions() {
        return false;
    }
}
