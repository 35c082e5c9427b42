/*
 * Routes the app's analytics calls through one static AnalyticsProvider chosen at start-up, so
 * screens can report events without knowing which backend, if any, records them. initTracking
 * picks the provider from an int selector and initializes it. shutDown and the login and share
 * methods forward to that provider at once. Every other method wraps its forwarding call in a
 * Runnable that the caller runs later, and that Runnable reads the static provider when it runs.
 * Until initTracking installs a backend, calls go to a NoProvider and do nothing.
 */
package com.b2s.mobile.android.analytics;

import android.content.Context;

import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;

public class Analytics
{
	/**
	 * Selectors accepted by initTracking; initTracking ignores any other int.
	 */
	public static final int PROVIDER_NONE = 0;
	public static final int PROVIDER_GOOGLE_ANALYTICS = 1;
	public static final int PROVIDER_OMNITURE_ANALYTICS = 2;

	/**
	 * Shared by every static method and every Runnable below. It starts as a NoProvider so that
	 * calls made before initTracking, or when no backend is chosen, do nothing instead of
	 * dereferencing null.
	 */
	protected static AnalyticsProvider provider = new NoProvider();

	/**
	 * Installs a new provider for the Google or Omniture selector, then calls initTracking on the
	 * shared provider with the given context. PROVIDER_NONE breaks without replacing anything, so
	 * initTracking runs again on whatever provider is already installed; by default that is the
	 * NoProvider, where it does nothing.
	 */
	public static void initTracking(int provider, Context context)
	{
	    switch(provider)
	    {
	    	case PROVIDER_NONE:
	    	    break;
	        // Although it sits before the last two labels, it is reached only for values that
	        // match no case, such as 7. Returning here skips the init call below and leaves the
	        // shared provider as it was.
	        default:
	            return;
	    	case PROVIDER_GOOGLE_ANALYTICS:
	    		Analytics.provider = new GoogleAnalyticsProvider();
	    	    break;
	    	case PROVIDER_OMNITURE_ANALYTICS:
	    		Analytics.provider = new OmnitureAnalyticsProvider();
	            break;
	    }
	    // Reached for the three listed selectors only. For example,
	    // initTracking(PROVIDER_GOOGLE_ANALYTICS, ctx) has just installed a
	    // GoogleAnalyticsProvider, and this call starts its tracker.
	    Analytics.provider.initTracking(context);
	}

	/**
	 * Forwards to the current provider and leaves the shared field pointing at that same object.
	 */
	public static void shutDown()
	{
		provider.shutDown();
	}

	/**
	 * Unlike the Runnable factories below, this method and the next two call the provider
	 * immediately, on the caller's thread.
	 */
	public static void successfulLogin(long currentBalance)
	{
		provider.successfulLogin(currentBalance);
	}

	public static void unSuccessfulLogin(String errorDialogText)
	{
		provider.unSuccessfulLogin(errorDialogText);
	}

	public static void share(String medium)
	{
		provider.share(medium);
	}


	/**
	 * Returns a deferred call instead of tracking now, so nothing is recorded until the caller
	 * runs the Runnable. Every Runnable-returning method in this class follows this same pattern.
	 */
	public static Runnable loginPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the static field when run, not when the Runnable was built, so a provider
				// installed in between receives the call.
				provider.loginPageView();
			}
		};
		return runThis;
	}
	
	public static Runnable splashPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.splashPageView();
			}
		};
		return runThis;
	}
	
	public static Runnable eulaPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.eulaPageView();
			}
		};
		return runThis;
	}
	
	public static Runnable eulaAccepted()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.eulaAccepted();
			}
		};
		return runThis;
	}

	public static Runnable termsAndConditionsPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.termsAndConditionsPageView();
			}
		};
		return runThis;
	}

	public static Runnable forgotPasswordPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.forgotPasswordPageView();
			}
		};
		return runThis;
	}

	public static Runnable homePageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.homePageView();
			}
		};
		return runThis;
	}

	public static Runnable scanPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.scanPageView();
			}
		};
		return runThis;
	}

	public static Runnable navigateLogout()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.navigateLogout();
			}
		};
		return runThis;
	}

	public static Runnable searchPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.searchPageView();
			}
		};
		return runThis;
	}

	/**
	 * The arguments are captured as final references when the Runnable is created. If the caller
	 * later changes the hierarchy array's contents or the Product before the Runnable runs, the
	 * provider sees those changes.
	 */
	public static Runnable trackProduct(final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.trackProduct(product, kw, hierarchy);
			}
		};
		return runThis;
	}


	/**
	 * Same as the three-argument form, but also passes upc to the provider's four-argument
	 * trackProduct overload.
	 */
	public static Runnable trackProduct(final Product product, final String kw, final String[] hierarchy, final String upc)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.trackProduct(product, kw, hierarchy, upc);
			}
		};
		return runThis;
	}

	/**
	 * Passes its four arguments to the provider's store-availability method, not to trackProduct.
	 */
	public static Runnable trackProductStoreAvailability(final Product product, final String kw, final String[] hierarchy, final String upc)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.trackProductStoreAvailability(product, kw, hierarchy, upc);
			}
		};
		return runThis;
	}

	/*
	 * for specific page views
	 */
	public static Runnable browsePageView(final String keyword, final String category, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.browsePageView(keyword, category, hierarchy);
			}
		};
		return runThis;
	}

	/**
	 * These overloads differ by the type of the fourth argument. An int selects this sortBy form,
	 * and a boolean selects the scrollEvent form below, so browsePageView(k, c, h, true) reaches
	 * the scrollEvent overload.
	 */
	public static Runnable browsePageView(final String keyword, final String category, final String[] hierarchy, final int sortBy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.browsePageView(keyword, category, hierarchy, sortBy);
			}
		};
		return runThis;
	}

	public static Runnable browsePageView(final String keyword, final String category, final String[] hierarchy, final boolean scrollEvent)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.browsePageView(keyword, category, hierarchy, scrollEvent);
			}
		};
		return runThis;
	}

	/**
	 * The six-argument form carries sortBy, scrollEvent and browseInStore together. The
	 * seven-argument form below adds noResults.
	 */
	public static Runnable browsePageView(final String keyword, final String category, final String[] hierarchy, final int sortBy, final boolean scrollEvent, final boolean browseInStore)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.browsePageView(keyword, category, hierarchy, sortBy, scrollEvent, browseInStore);
			}
		};
		return runThis;
	}

	public static Runnable browsePageView(final String keyword, final String category, final String[] hierarchy, final int sortBy, final boolean scrollEvent, final boolean browseInStore, final boolean noResults)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.browsePageView(keyword, category, hierarchy, sortBy, scrollEvent, browseInStore, noResults);
			}
		};
		return runThis;
	}



	/**
	 * scanUPC is passed through unchanged to the provider.
	 */
	public static Runnable scanNotSuccessful(final String scanUPC)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.scanNotSuccessful(scanUPC);
			}
		};
		return runThis;
	}
	/*
	 * for specific page views
	 */
	public static Runnable accountPageView(final boolean eeLogin)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.accountPageView(eeLogin);
			}
		};
		return runThis;
	}

	/**
	 * Maps to the provider's trackProductAddToCartFromItemDetail and passes all three arguments.
	 */
	public static Runnable trackProductAddToCart(final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.trackProductAddToCartFromItemDetail(product, kw, hierarchy);
			}
		};
		return runThis;
	}

	/**
	 * Takes no hierarchy, so the provider receives null in that slot and its implementation must
	 * accept a null array.
	 */
	public static Runnable trackProductRemoveFromCart(final Product product, final String kw)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.trackProductRemoveFromCartFromItemDetail(product, kw, null);
			}
		};
		return runThis;
	}


	/*
	 * for specific page views
	 */
	public static Runnable cartPageView(final Cart currentCart)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.cartPageView(currentCart);
			}
		};
		return runThis;
	}

	/*
	 * for modification page views
	 */
	public static Runnable cartPageView(final Cart currentCart, final boolean qtyChange, final boolean itemAdded, final boolean itemRemoved)
	{
		// The three flags pass through unchanged to the provider's four-argument cartPageView
		// overload.
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.cartPageView(currentCart, qtyChange, itemAdded, itemRemoved);
			}
		};
		return runThis;
	}

	public static Runnable homePageInvalidEmailEvent()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.homePageInvalidEmailEvent();
			}
		};
		return runThis;
	}

	public static Runnable storeDetailesPageView(final Product product, final String kw, final String[] hierarchy, final boolean getDirections)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeDetailesPageView(product, kw, hierarchy, getDirections);
			}
		};
		return runThis;
	}

	/**
	 * deliveryType is a plain String here and is forwarded as given.
	 */
	public static Runnable checkoutFinal(final OrderInfo oi, final Cart currentCart, final String deliveryType)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.checkoutFinal(oi, currentCart, deliveryType);
			}
		};
		return runThis;
	}

	public static Runnable reviewOrderPageView(final OrderInfo oi, final Cart currentCart, final boolean defaultFuturePurchase)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.reviewOrderPageView(oi, currentCart, defaultFuturePurchase);
			}
		};
		return runThis;
	}

	public static Runnable checkoutPageView(final Cart currentCart)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.checkoutPageView(currentCart);
			}
		};
		return runThis;
	}

	/**
	 * Same arguments as storeMapPageViewItemDetail, with the zip value passed first.
	 */
	public static Runnable storeListPageViewItemDetail(final String zipEnteredVar, final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeListPageViewItemDetail(zipEnteredVar,product,kw,hierarchy);
			}
		};
		return runThis;
	}

	public static Runnable storeListPageViewCart(final String zipEnteredVar)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeListPageViewCart(zipEnteredVar);
			}
		};
		return runThis;
	}

	public static Runnable storeMapPageViewCart(final String zipEnteredVar)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeMapPageViewCart(zipEnteredVar);
			}
		};
		return runThis;
	}

	public static Runnable storeMapPageViewItemDetail(final String zipEnteredVar, final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeMapPageViewItemDetail(zipEnteredVar,product,kw,hierarchy);
			}
		};
		return runThis;
	}

	public static Runnable storeCartAvailability()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.storeCartAvailability();
			}
		};
		return runThis;
	}

	public static Runnable addressPageView()
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.addressPageView();
			}
		};
		return runThis;
	}

	public static Runnable featuresPageView(final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.featuresPageView(product,kw,hierarchy);
			}
		};
		return runThis;
	}

	public static Runnable attributesPageView(final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.attributesPageView(product,kw,hierarchy);
			}
		};
		return runThis;
	}

	public static Runnable productDescPageView(final Product product, final String kw, final String[] hierarchy)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.productDescPageView(product,kw,hierarchy);
			}
		};
		return runThis;
	}

	/**
	 * pctViewed is one of the four GalleryPercentViewed constants, passed through unchanged.
	 */
	public static Runnable imagesPageView(final Product product, final String kw, final String[] hierarchy,final GalleryPercentViewed pctViewed)
	{
		final Runnable runThis = new Runnable()
		{
			@Override
			public void run()
			{
				provider.imagesPageView(product,kw,hierarchy,pctViewed);
			}
		};
		return runThis;
	}
	/**
	 * This is the parameter type of imagesPageView, both here and in AnalyticsProvider.
	 */
	public enum GalleryPercentViewed {AT_LEAST_ONE, THIRTY_THREE, FIFTY, ONE_HUNDRED};
	public enum DeliveryType { SHIPPED, INSTORE, NOTSPECIFIED };

}
