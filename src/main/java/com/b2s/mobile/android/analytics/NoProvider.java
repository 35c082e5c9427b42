/*
 * Implements every AnalyticsProvider method with an empty body, so it records nothing. Analytics
 * starts with an instance of it, which means tracking calls made before initTracking, or after
 * choosing PROVIDER_NONE, have no effect. GoogleAnalyticsProvider extends it and overrides only
 * trackPage, trackEvent, initTracking and shutDown. Every screen-specific call on that backend
 * therefore also ends up here and does nothing.
 */
package com.b2s.mobile.android.analytics;

import android.content.Context;

import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;

import java.util.Hashtable;
import java.util.List;

public class NoProvider implements AnalyticsProvider {
	/**
	 * Also the fallback for subclasses: any method a subclass does not override resolves to the
	 * empty body here.
	 */
	public void trackPage(String page,String appVersion, List<String> hierarchy,String referringPage,Hashtable<String,String> contextData) {	}

	public void trackEvent(String category, String action) {	}

	/**
	 * Needs no setup, so the context is ignored. Analytics still calls this when PROVIDER_NONE is
	 * selected.
	 */
	public void initTracking(Context context) {	}

	/**
	 * Has nothing to release, so repeated calls have no effect.
	 */
	public void shutDown() { }

	public void track() { }

	public void share(String medium) { }

	public void homePageView() { }

	public void loginPageView() { }
	
	public void splashPageView() { }
	
	public void eulaPageView() { }
	
	public void eulaAccepted() {}

	public void forgotPasswordPageView() { }

	public void navigateLogout() { }

	public void trackProduct(Product product, String kw) { }

	public void trackProduct(Product product, String kw, String[] hierarchy) { }
	
	public void trackProduct(Product product, String kw, String[] hierarchy, String upc) { }

	public void scanNotSuccessful(String scanUPC) { }
	
	/**
	 * Receives a null hierarchy from Analytics.trackProductRemoveFromCart; the empty body never
	 * reads it.
	 */
	public void trackProductRemoveFromCartFromItemDetail(Product product, String kw, String[] hierarchy) {	}

	public void trackProductAddToCartFromItemDetail(Product product, String kw, String[] hierarchy) { }

	public void browsePageView(String keyword, String category,String[] hierarchy) { }

	public void homePageInvalidEmailEvent() { }

	public void accountPageView(boolean eeLogin) { }

	public void checkoutFinal(OrderInfo oi, Cart currentCart, String deliveryType) { }

	public void reviewOrderPageView(OrderInfo oi,Cart currentCart, boolean defaultFuturePurchases) { }

	public void termsAndConditionsPageView() { }

	public void trackProductStoreAvailability(Product product,String kw, String[] hierarchy, String upc) { }

	public void storeCartAvailability() { }

	public void addressPageView() { }

	public void cartPageView(Cart currentCart) { }

	public void browsePageView(String keyword, String category,String[] hierarchy, int sortBy) { }

	public void browsePageView(String keyword, String category,String[] hierarchy, boolean scrollEvent) { }

	public void productDescPageView(Product product, String kw,String[] hierarchy) { }

	public void featuresPageView(Product product, String kw,String[] hierarchy) { }

	public void attributesPageView(Product product, String kw,String[] hierarchy) { }

	public void successfulLogin(long currentBalance) { }

	public void searchPageView() { }

	public void scanPageView() { }

	public void cartPageView(Cart currentCart, boolean qtyChange, boolean itemAdded, boolean itemRemoved) { }

	public void checkoutPageView(Cart currentCart) { }

	public void storeDetailesPageView(Product product, String kw,String[] hierarchy, boolean getDirections) { }

	public void unSuccessfulLogin(String errorDialogText) {	}

	public void browsePageView(String keyword, String category,String[] hierarchy, int sortBy, boolean scrollEvent, boolean browseInStore) { }

	/**
	 * pctViewed is not read, so any GalleryPercentViewed value, or null, is accepted.
	 */
	public void imagesPageView(Product product, String kw,	String[] hierarchy, Analytics.GalleryPercentViewed pctViewed) { }

	public void storeMapPageViewItemDetail(String zipEnteredVar,Product product, String kw, String[] hierarchy) { }

	public void storeMapPageViewCart(String zipEnteredVar) { }

	public void storeListPageViewItemDetail(String zipEnteredVar,Product product, String kw, String[] hierarchy) { }

	public void storeListPageViewCart(String zipEnteredVar) { }

	/**
	 * Each browsePageView overload here is its own no-op. A subclass records nothing for a given
	 * Analytics call unless it overrides the exact overload that call reaches, for example this
	 * seven-argument one for the noResults form.
	 */
	public void browsePageView(String keyword, String category,String[] hierarchy, int sortBy, boolean scrollEvent, boolean browseInStore, boolean noResults) { }

}
