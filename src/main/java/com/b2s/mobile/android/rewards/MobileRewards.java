package com.b2s.mobile.android.rewards;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.activity.LoginRegistration;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.FinancialInstitution;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.model.exception.AppPersistenceException;
import com.b2s.mobile.android.rewards.model.exception.CartPersistenceException;
import com.b2s.mobile.android.rewards.model.exception.UserPersistenceException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkMonitor;
import com.b2s.mobile.android.rewards.receiver.Connectivity;
import com.b2s.mobile.android.util.LocalPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds process-wide static state. initMobileRewards must run before any code that uses
 * persistenceManager, locationManager or data, since all three start null.
 */
public class MobileRewards {
	// String constants
	private static final String DEBUG_LABLE_NO_CART_FOUND = "No cart found.";
	private static final String DEBUG_LABLE_USER_NOTFOUND = "User not found.";
	private static final String DEBUG_LABLE_ERROR_SAVING_CART = "Error Saving Cart.";
	private static final String DEBUG_LABEL_USER_SAVED = "User saved.";
	private static final String DEBUG_LABEL_ERROR_SAVING_USER = "Error saving User.";
	private static final String DEBUG_LABEL_SETTINGS_ERROR = "Exception loading application settings.";	
	
	/** The default tag to be used for all logging/debugging output. **/
	public final static String TAG = "MobileRewards";
	
	/** How long to wait in between background checks of the API version.
	 */
	public final static long API_CHECK_INTERVAL = 60 * 60000;

	/** How long to wait between refreshes for points.
	 */
	public final static long POINTS_REFRESH_INTERVAL = 60 * 60000;
	
	/** How long to interact in between background checks to verify that the 
	 * authentication token is still valid.
	 */
	public final static long AUTH_TOKEN_VERIFY_INTERVAL = 60 * 60000;

	/** This holds the configuration information for the current build.  This includes things like
	 * the tag, max idle times, etc.  It is initially set to the default in ApplicationConfig but 
	 * it can be overriden by calling initMobileRewards with a different definition.  
	 * Values put in here will remain until the process is terminated.
	 */
	public static ApplicationConfig globalApplicationConfig = new ApplicationConfig();
	
	/** 
	 * Reusable container for recent searches
	 */
	public static RecentSearchHelper globalSearchHelper = new RecentSearchHelper();
	
	/** The build settings for the current build.  **/
	public static BuildSettings globalBuildConfig = new BuildSettings();
	
	/** Reference to the application settings for the app.  These are the ones
	 * that have to be set in order for this to operate correctly, regardless
	 * of the nature of launch - stand alone or wrapped.
	 */
	private static ApplicationSettings applicationSettings = null;
	
	/** Determine if this is the wrapped version by populating it with settings
	 * provided by a derived main/splash activity.
	 */
	public static boolean isWrappedApplication = false;
	
	/** Reference to the current user.
	 */
	public static User currentUser = null;

	/** Reference to the current cart.
	 */
	public static Cart currentCart = null;
	
	/** Reference to the current system message.
	 */
	public static String systemMessage = null;

	/** Reference to the system message location.
	 */
	public static String systemMessageLocation = null;
		
	/** 
	 * Remember the version code during launch 
	 */
	public static int versionCode = 0;
	
	/**
	 * The bitmap responsible for showing that an image isn't available
	 */
	public static Bitmap imageUnavailable = null;
	
	/** Singleton that communicates with the network and allows for API reuse
	 * in operations.
	 */
	public static NetworkData data = null;
	
	/** Singleton that monitors the network.
	 */
	public static NetworkMonitor networkMonitor = null;
	
	/** Local location manager. */
	private static LocationManager locationManager = null;
	
	/** Encapsulates persistence activities. */
	private static PersistenceManager persistenceManager = null;
	
	/** Product list - holds the results of search operations */
	private static List<Product> productList = null;
	
	/** The predefined sort types - holds the results of search operations */
	private static List<Integer> sortTypes = null;
	
	/** The financial institution list - holds the results of a look up */
	private static List<FinancialInstitution> financialInstitutions = new ArrayList<FinancialInstitution>(1);
	
	/** Connectivity receiver for determining if the network is available. */
	private static Connectivity connectivityReceiver = new Connectivity();

	/** Current location when the user is using the application.	
	 * Default to an empty location so that we can set this in a listener.
	 */
	public static Location whereAmI = new Location("");
	
	/** The intent for the wrapper to make to go to the home
	 * screen w/in the application.
	 */
	public static Intent wrapperHomeIntent = null;
	
	/** The intent for the wrapper to make to go to the travel 
	 * screen w/in the application.
	 */
	public static Intent wrapperTravelIntent = null;
	
	/** The intent for the wrapper to make to go to the
	 * contact this rep screen w/in the application.
	 */
	public static Intent wrapperContactIntent = null;
	
	/** The intent for the wrapper to make to go to the
	 * help screen w/in the application.
	 */
	public static Intent wrapperHelpIntent = null;
	
	/** The intent for the wrapper to make to go to the
	 * logout screen into the application.
	 */
	public static Intent wrapperLogoutIntent = null;
	
	/** The intent for going in idle.
	 */
	public static Intent wrapperIdleIntent = null;
	
	/** Only show notification once.
	 */
	public static boolean notifyInvaidEmail = true;
	
	//////////////////////////////////////////
	// Preserve login screen state
	//////////////////////////////////////////
	/** This is the state information to be preserved by the whole build, not just by
	 * each process. **/
	private static LoginRegistration.ScreenState loginScreenState = LoginRegistration.ScreenState.START;
	
	/** This is the state information to be preserved by the whole build, not just by
	 * each process. **/
	private static Bundle loginScreenParams = new Bundle(); 
	//////////////////////////////////////////
	
	/** Static initializer for the various global data elements of the 
	 * mobile rewards application here that need to be handled one 
	 * time on initialization.
	 */
	public static void initMobileRewards(Context context) {
		// Installs fresh default config, search helper and build settings, replacing whatever was
		// set earlier.
		initMobileRewards(context, new ApplicationConfig(), new RecentSearchHelper(), new BuildSettings());		
	}
	
	/** Static initializer for the various global data elements of the 
	 * mobile rewards application here that need to be handled one 
	 * time on initialization.
	 * @param context to use in whatever processing is to be performed
	 * @param configData the application config settings
	 */
	public static void initMobileRewards(
			Context context, 
			ApplicationConfig configData, 
			RecentSearchHelper searchHelper,
			BuildSettings buildSettings) {	
		
		//////////////////////////////////////////////////
		// Initialize the globals
		//////////////////////////////////////////////////
		globalApplicationConfig = configData;
		// The globals are assigned first because later steps read them: the analytics provider,
		// the private image cache flag, the log tag and the developer mode flag.
		globalSearchHelper = searchHelper;
		globalBuildConfig = buildSettings;
		
		//////////////////////////////////////////////////
		// Setup the Analytics to the requested value
		//////////////////////////////////////////////////
		Analytics.initTracking(globalApplicationConfig.getAnalyticsProvider(), context);
		// Tracking must be initialized before the splash page view is recorded.
		Analytics.splashPageView().run();

		//////////////////////////////////////////////////
		// Local persistence information
		//////////////////////////////////////////////////
		persistenceManager = new PersistenceManager(context.getFilesDir());
		// Both stores must exist before loadAppData. It reads settings through persistenceManager
		// and the last base hash through LocalPreferences.
		LocalPreferences.init(context.getApplicationContext());

		//////////////////////////////////////////////////
		// Setup version level information.
		//////////////////////////////////////////////////
		try {
			// If the package lookup fails, versionCode keeps its previous value, 0 on first init.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		//////////////////////////////////////////////////
		// Setup image for broken reference
		//////////////////////////////////////////////////
		imageUnavailable = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_unavailable);
		
		//////////////////////////////////////////////////
		// Setup of active listener for background network
		// monitoring, and invoking system from receiver
		//////////////////////////////////////////////////
		context.registerReceiver(
				connectivityReceiver,  
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) );
		networkMonitor = new NetworkMonitor(context);
		
		//////////////////////////////////////////////////
		// Use a private image cache if configured.
		//
		// NOTE: this should be set before the image cache
		// is initialized.
		//////////////////////////////////////////////////
		if (globalApplicationConfig.getPrivateImageCache()) {
			// Must come before createImageCacheDirectory, which creates whichever cache location
			// is set at that moment.
			RemoteImageView.setPrivateImageCache(context);
		}
		
		//////////////////////////////////////////////////
		// Setup the cache directory if it doesn't exist.
		// NOTE: this should be done after the call above
		// setting the private cache if appropriate.
		//////////////////////////////////////////////////
		RemoteImageView.createImageCacheDirectory();
		RemoteImageView.trackCurrentCacheFiles();
		
		//////////////////////////////////////////////////
		// Load any stored application information
		//////////////////////////////////////////////////	
		MobileRewards.loadAppData();
		// Settings are loaded before the network is set up because initNetwork prefers the stored
		// domain and directory.
		MobileRewards.initNetwork(context);
		
		/////////////////////////////////////////////////////
		// For scaled operations, determine what scale the
		// screen is currently running at and request the
		// matching image scales.
		/////////////////////////////////////////////////////
		String density = context.getResources().getString(R.string.density);
		// Only the "h" density changes the requested image scales. Any other value keeps the
		// NetworkData defaults.
		if (("h").equals(density)) {
			NetworkData.setScreenDensitySmall("m");	
			NetworkData.setScreenDensityLarge("l");
		}
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			Log.d(MobileRewards.globalApplicationConfig.getTag(), "Screen Density: " + density);
		}

		//////////////////////////////////////////////////
		// Setup the location sensor manager.
		//////////////////////////////////////////////////
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// locationManager must be assigned before this call, which queries its providers.
		enableLocationUpdates();
	}
	
	

	/**
	 * Init the network settings, preferring the stored application settings
	 * over the configured defaults.
	 */
	public static void initNetwork(Context context) {
		String domain = globalApplicationConfig.getRestDomain();
		String directory = globalApplicationConfig.getRestUrl();
		// A stored domain or directory is used only when non-null and non-empty. Otherwise the
		// configured value stays.
		if (applicationSettings != null) {
			if (applicationSettings.getDomain() != null && applicationSettings.getDomain().length() > 0) {
				domain = applicationSettings.getDomain();
			}
			if (applicationSettings.getDirectory() != null && applicationSettings.getDirectory().length() > 0) {
				directory = applicationSettings.getDirectory();
			}
		} 
		// Idle time is in minutes and converted to milliseconds: 15 becomes 900000. The default 0
		// is passed as 0.
		MobileRewards.data = new NetworkData(
				context, 
				domain, 
				directory, 
				globalApplicationConfig.getTag(), 
				globalApplicationConfig.getMaxIdleTime() * 60000);
	}
	
	/** Retrieve any cached products from the last search to avoid 
	 * hitting the network.
	 */
	public static List<Product> getProducts() {
		return productList;
	}
	
	/** Set the cached products from a search to avoid hitting the 
	 * network.
	 * @param products the list to be set
	 */
	public static void setProducts(List<Product> products) {
		// The list is stored as given, not copied, so later changes by the caller show up here.
		MobileRewards.productList = products;		
	}

	/** Retrieve any cached sort types from the last product search to avoid 
	 * hitting the network.
	 */
	public static List<Integer> getSortTypes() {
		return sortTypes;
	}
	
	/** Set the cached sort types from a search to avoid hitting the 
	 * network.
	 * @param sortTypes the list to be set
	 */
	public static void setSortTypes(List<Integer> sortTypes) {
		MobileRewards.sortTypes = sortTypes;		
	}
	
	/** Checks to see if the given provider is supported or not.
	 * @param in_Provider to check
	 * @return
	 */
	public static boolean isProviderSupported(String in_Provider)
	{		
		// Any failure, including locationManager not yet set, counts as unsupported.
		boolean lv_Result = false;
		List<String> lv_List;
		try {
			lv_List = locationManager.getAllProviders();
		} catch(Throwable t) {
			return false;
		}
		for(int lv_N = 0; lv_N < lv_List.size(); lv_N++) {
			if (in_Provider.equals(lv_List.get(lv_N)) ) {
				lv_Result = true;
				break;
			}
		}
		return lv_Result;
	}

	/** Save the current user to disk if private data persistence is allowed.
	 * Otherwise this data is only kept for the current session.
	 */
	public static void saveCurrentUserIfAllowed() {
		// With persistence disallowed, nothing is written and the user lives only in memory.
		if (globalApplicationConfig.getPrivateDataPersistenceAllowed()) {
			MobileRewards.saveCurrentUser();
		}
	}
	
	/**
	 * Save the current user to disk.  
	 */
	private static void saveCurrentUser() {
		// Save failures are logged and swallowed. Callers get no signal.
		try {
			persistenceManager.saveUser(currentUser);
		} catch (UserPersistenceException upex) {
			com.b2s.mobile.android.util.Log.e(globalApplicationConfig.getTag(), DEBUG_LABEL_ERROR_SAVING_USER, upex);
		}
		com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), DEBUG_LABEL_USER_SAVED);
	}
	
	/** Reload the data from the user and cart based on the login argument.  If this
	 * isn't passed in then the local preferences values are loaded since these are the
	 * last set during an authentication operation.
	 */
	public static void reloadUserData(String login) {
		String baseHash = null;
		try {
			
			// A null login reloads the last remembered hash. If neither source yields a hash,
			// currentUser and currentCart stay unchanged.
			if (login == null) {
				baseHash = LocalPreferences.getStringPref("LocalPreferences.LAST_BASE_HASH");
			} else {
				baseHash = PersistenceManager.getBaseHash(login);
			}
			
			if (baseHash != null) {
				
				//////////////////////////////////////////
				// Load current user if it exists
				//////////////////////////////////////////
				User user = persistenceManager.loadUser(baseHash);
				if (user != null) {
					MobileRewards.currentUser = user;
					String imageUrl = currentUser.getUserImage();
					if (imageUrl != null && applicationSettings != null) {
						// The stored user's image URL is copied into the application settings.
						applicationSettings.setImageURL(imageUrl);
					}
				} else {					
					// No stored user yields a fresh User with this login, which is null when
					// reloading from the remembered hash.
					MobileRewards.currentUser = new User();
					MobileRewards.currentUser.setLogin(login);
				}
				
				//////////////////////////////////////////
				// Load cart if it exists
				//////////////////////////////////////////		
				Cart cart = persistenceManager.loadCart(baseHash);
				if (cart != null) {
					MobileRewards.currentCart = cart;
				} else {
					MobileRewards.currentCart = new Cart();
				} 
				
				//////////////////////////////////////////
				// If allowed remember the base hash
				//////////////////////////////////////////			
				if (globalApplicationConfig.getPrivateDataPersistenceAllowed()) {
					// The hash is remembered only when private data may persist, so a later
					// reloadUserData(null) can find it.
					LocalPreferences.setPreference("LocalPreferences.LAST_BASE_HASH", baseHash);
				}
			}
			
		} catch (UserPersistenceException upex) {
			// A user load failure skips the cart load, leaving the current user and cart
			// untouched.
			com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), DEBUG_LABLE_USER_NOTFOUND, upex);
		} catch (CartPersistenceException cpex) {
			com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), DEBUG_LABLE_NO_CART_FOUND, cpex);
			// A cart load failure still leaves an empty cart in place.
			MobileRewards.currentCart = new Cart();
		}
	}
	
	 /** Save the current cart for the current user.
	 */
	public static void saveCurrentCart() {
		try {
			// Requires currentUser to be non-null. The cart is filed under the hash of the user's
			// login.
			persistenceManager.saveCart(PersistenceManager.getBaseHash(currentUser.getLogin()), currentCart);
		} catch (CartPersistenceException e) {
			com.b2s.mobile.android.util.Log.e(globalApplicationConfig.getTag(), DEBUG_LABLE_ERROR_SAVING_CART, e);
		} catch (UserPersistenceException upex) {
			com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), DEBUG_LABLE_USER_NOTFOUND, upex);
		}
		com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), "Cart saved.");
	}

	/** Turn location updates on and update the 'whereAmI' parameter
	 * accordingly.
	 */
	public static void enableLocationUpdates() {
		if (isProviderSupported(LocationManager.NETWORK_PROVIDER)) {
			// A minimum time and distance of 0 delivers every update. The last known location
			// seeds whereAmI immediately.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			makeUseOfNewLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
	}

	/** Turn location updates off.
	 */
	public static void disableLocationUpdates() {
		// Requires locationManager to be set by initMobileRewards.
		locationManager.removeUpdates(locationListener);
	}
	
	/** Location listener to always take the last known location of
	 * the user.
	 */
	private static LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {			
			makeUseOfNewLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}		
	};
	
	/**
	 * Place holder for incoming updates.
	 * @param location to use
	 */
	protected static void makeUseOfNewLocation(Location location) {		
		// Null input resets whereAmI to an empty Location rather than keeping the old fix.
		if (location == null) {
			// To avoid null checks the default is a zero'd object
			// rather than null so places in the app don't need
			// to be checking for that.
			whereAmI = new Location("");
		} else {
			whereAmI = location;		
		}
	}
	

	/** Return the screen state related to the login screen.
	 * @return			The state of the login screen 
	 */
	public static LoginRegistration.ScreenState getLoginScreenState() {
		return loginScreenState;
	}
	
	/** Sets the screen state related to the login screen.
	 * @param state			The state of the login screen 
	 */
	public static void setLoginScreenState(LoginRegistration.ScreenState state) {
		loginScreenState = state;
	}
	
	/** Return the screen params related to the login screen.
	 * @return			The params of the login screen set from a previous
	 * 					execution.
	 */
	public static Bundle getLoginScreenParams() {
		return loginScreenParams;
	}
	
	/** Resets the screen params of the login page.
	 */
	public static void resetLoginScreenParams() {
		// Replaced rather than cleared, so bundles handed out earlier keep their old values.
		loginScreenParams = new Bundle();
	}
	
	/** Reference to the application settings for the app.  These are the ones
	 * that have to be set in order for this to operate correctly, regardless
	 * of the nature of launch - stand alone or wrapped.
	 */
	public static ApplicationSettings getAppSettings() {
		return applicationSettings;
	}
	
	/** Setup the application settings for each build of the application to be launched
	 * and change the runtime settings.  These are set irrespective of which UI paradigm
	 * is used.
	 * @param appSettings the settings to use.
	 */
	public static void setApplicationSettings(ApplicationSettings appSettings) throws AppPersistenceException {
		// Saved before assignment. If saving throws, the in-memory settings keep their previous
		// value.
		persistenceManager.saveApplicationSettings(appSettings);
		applicationSettings = appSettings;
	}
	
	/** Save the user's application settings to disk.
	 */
	public static void saveApplicationSettings() {
		try {
			persistenceManager.saveApplicationSettings(applicationSettings);
		} catch (AppPersistenceException aex) {
			com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), "Error force save of application settings.");
		}
	}
	/** Load global data from disk from the last time the app was launched.
	 */
	private static void loadAppData() 
	{
		try {
			// On failure applicationSettings keeps its prior value, null on first launch.
			applicationSettings = persistenceManager.loadApplicationSettings();
		} catch (AppPersistenceException appEx) {
			com.b2s.mobile.android.util.Log.d(globalApplicationConfig.getTag(), DEBUG_LABEL_SETTINGS_ERROR, appEx);
		}
		
		// Runs after settings load because reloadUserData writes the user's image URL into
		// applicationSettings.
		reloadUserData(null);
	}

	
	/**
	 * @return the financialInstitutions
	 */
	public static List<FinancialInstitution> getFinancialInstitutions() {
		return financialInstitutions;
	}

	/**
	 * @param financialInstitutions the financialInstitutions to set
	 */
	public static void setFinancialInstitutions(List<FinancialInstitution> financialInstitutions) {
		// Stored as given, replacing the initial one-slot empty list.
		MobileRewards.financialInstitutions = financialInstitutions;
	}
}
