/*
 * Declares the contract that every analytics backend implements. It has generic trackPage and
 * trackEvent hooks, the lifecycle calls initTracking and shutDown, and one method for each screen
 * or user action that Analytics forwards. Analytics holds a single instance in a static field and
 * calls these methods either directly or from Runnables it hands to callers. An implementation can
 * therefore be invoked on whatever thread runs those Runnables. NoProvider gives every method an
 * empty body, so a backend can extend it and override only what it records.
 */
package com.b2s.mobile.android.analytics;

import android.content.Context;

import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;

import java.util.Hashtable;
import java.util.List;

public interface AnalyticsProvider {

	/**
	 * Low-level page hit. The Google backend reads only page and ignores the other four arguments.
	 */
	public void trackPage(String page,String appVersion, List<String> hierarchy,String referringPage,Hashtable<String,String> contextData);

	public void trackEvent(String category, String action);

	/**
	 * Called by Analytics.initTracking right after the provider is installed, and again for
	 * PROVIDER_NONE on the provider already in place.
	 */
	public void initTracking(Context context);

	/**
	 * Reached through Analytics.shutDown. The Google backend dispatches, stops and clears its
	 * tracker here.
	 */
	public void shutDown();

	public void track();

	public void share(String medium);

	public void homePageView();

	public void loginPageView();
	
	public void splashPageView();
	
	public void eulaPageView();
	
	public void eulaAccepted();

	public void forgotPasswordPageView();

	public void navigateLogout();

	public void trackProduct(Product product, String kw);

	public void trackProduct(Product product, String kw, String[] hierarchy);

	public void trackProduct(Product product, String kw, String[] hierarchy, String upc);

	public void scanNotSuccessful(String scanUPC);

	/**
	 * Analytics.trackProductRemoveFromCart always passes null for hierarchy.
	 */
	public void trackProductRemoveFromCartFromItemDetail(Product product, String kw, String[] hierarchy);

	public void trackProductAddToCartFromItemDetail(Product product, String kw, String[] hierarchy);

	public void browsePageView(String keyword, String category, String[] hierarchy);

	public void homePageInvalidEmailEvent();

	public void accountPageView(boolean eeLogin);

	public void checkoutFinal(OrderInfo oi, Cart currentCart, String deliveryType);

	public void reviewOrderPageView(OrderInfo oi, Cart currentCart, boolean defaultFuturePurchases);

	public void termsAndConditionsPageView();

	public void trackProductStoreAvailability(Product product,String kw, String[] hierarchy, String upc);

	public void storeCartAvailability();

	public void addressPageView();

	public void cartPageView(Cart currentCart);

	/**
	 * Java picks among the browsePageView overloads by argument types, so each one is a separate
	 * entry point that an implementation must override on its own.
	 */
	public void browsePageView(String keyword, String category,String[] hierarchy, int sortBy);

	public void browsePageView(String keyword, String category,String[] hierarchy, boolean scrollEvent);

	public void productDescPageView(Product product, String kw,String[] hierarchy);

	public void featuresPageView(Product product, String kw,String[] hierarchy);

	public void attributesPageView(Product product, String kw,String[] hierarchy);

	public void successfulLogin(long currentBalance);

	public void searchPageView();

	public void scanPageView();

	public void cartPageView(Cart currentCart, boolean qtyChange, boolean itemAdded,boolean itemRemoved);

	public void checkoutPageView(Cart currentCart);

	public void storeDetailesPageView(Product product, String kw, String[] hierarchy, boolean getDirections);

	public void unSuccessfulLogin(String errorDialogText);

	public void browsePageView(String keyword,String category,String[] hierarchy, int sortBy, boolean scrollEvent, boolean browseInStore);

	public void imagesPageView(Product product, String kw, String[] hierarchy,Analytics.GalleryPercentViewed pctViewed);

	public void storeMapPageViewItemDetail(String zipEnteredVar,Product product, String kw, String[] hierarchy);

	public void storeMapPageViewCart(String zipEnteredVar);

	public void storeListPageViewItemDetail(String zipEnteredVar,Product product, String kw, String[] hierarchy);

	public void storeListPageViewCart(String zipEnteredVar);

	public void browsePageView(String keyword,String category,String[] hierarchy, int sortBy, boolean scrollEvent, boolean browseInStore, boolean noResults);

}
