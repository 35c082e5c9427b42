package com.b2s.mobile.android.rewards.network;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.b2s.mobile.android.rewards.APIController;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.Attribute;
import com.b2s.mobile.android.rewards.model.Category;
import com.b2s.mobile.android.rewards.model.Earn;
import com.b2s.mobile.android.rewards.model.FinancialInstitution;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.model.Retailer;
import com.b2s.mobile.android.rewards.model.Review;
import com.b2s.mobile.android.rewards.model.Store;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.model.dispatch.ValidateOrderResults;
import com.b2s.mobile.android.rewards.model.exception.AppPersistenceException;
import com.b2s.mobile.android.rewards.model.exception.InvalidApplicationSettingException;
import com.b2s.mobile.android.util.JSONHelper;
import com.b2s.mobile.android.util.LocalPreferences;
import com.b2s.mobile.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkData {

	//TODO THREAD CLOSING PROBLEM WHEN DONE?  Keep in mind idle timeout setup too.  No lingering posts once network data is finished
	
	private static final String DEBUG_LABEL_WEBCALL = "webcall url: ";

	/**
	 * No error occurred
	 */
	public static final int SUCCESS = 1;
	/**
	 * Network problem of any kind.
	 */
	public static final int NET_ERROR = -1;
	/**
	 * Authentication failure.
	 */
	public static final int AUTH_ERROR = 0;
	
	/**
	 * SAML credentials were valid, but a condensed registrations is required to apply
	 */
	public static final int CONDENSED_REGISTRATION = -10;
	
	/**
	 * Non-OK HTTP response from the web server
	 */
	public static final int SERVER_ERROR = -3;

	public static final int INVALID_STATE = -2;
	
	private static final String DEBUG_LABEL_POST = "POST: ";
	private static final String DEBUG_LABEL_RESULT = "RESULT: ";

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static void clearAuthToken() {
		//setAuthToken also resets the stored preferences when persistence is allowed.
		setAuthToken(null, 0);
	}
	
    public static void setAuthToken(String newAuthToken, final long newExpiration) {
    	authToken = newAuthToken;
    	authTokenExpiration = newExpiration;

    	if (MobileRewards.globalApplicationConfig.getAuthTokenPersistenceAllowed()) {
    		LocalPreferences.setPreference("LocalPreferences.LAST_AUTH_CODE", authToken);
    		LocalPreferences.setPreference("LocalPreferences.LAST_TOKEN_EXPIRATION", newExpiration);
    	}
	}

	private static final String ITEMS = "itms";

	/**
	 * Password for the bundled keystore
	 */
	private static final String KEYSTORE = "KEYSTORE_PASSWORD";

	private static String screenDensitySmall = "s";
	private static String screenDensityLarge = "m";
	private static String authToken;
	private static long authTokenExpiration;
	private String restURL = "";
	private static boolean loggedIn = false;
	private String debugTAG = "";

	private long idleTimeOut = 0;

	/**
	 * Handler to notify consumers of the NetworkData that we've timed out
	 */
	private static Handler idleTimeOutNotifier = null;

	private Handler idleTimeOutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			clearAuthToken();
			if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
				Log.d(debugTAG,"idle notified");
			}
			// send message to MR code to show auth failure
			if (idleTimeOutNotifier != null) {
				idleTimeOutNotifier.sendEmptyMessage(1);
			}
		}
	};

	private DefaultHttpClient http;
	private ClientConnectionManager clientConnectionManager;
	private HttpContext httpContext;

	private HttpParams params;

	public NetworkData(Context context, String domain, String networkRestURL, String debugTAG, long networkIdleTimeout) {
		//Retrieve the last auth token and expiration timestamp
		authToken = LocalPreferences.getStringPref("LocalPreferences.LAST_AUTH_CODE");
		authTokenExpiration = LocalPreferences.getLongPref("LocalPreferences.LAST_TOKEN_EXPIRATION");

		restURL = networkRestURL;
		this.debugTAG = debugTAG;
		idleTimeOut = networkIdleTimeout;

		//Build the HTTP object (Thread-Safe, sharable)
		params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-total", Integer.valueOf(20));  //we will probably never get to 20 threads
		params.setParameter("http.protocol.expect-continue", false);  //NEVER enable expect continue.  It just takes an extra round trip.

		//skip the stale connection check
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		HttpConnectionParams.setConnectionTimeout(params, 45000);  //TODO improve connection properties
		HttpConnectionParams.setSoTimeout(params, 45000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);


		HttpClientParams.setRedirecting(params, false);

		// Use HTTP/1.1
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		HttpProtocolParams.setContentCharset(params, "UTF-8");

		CredentialsProvider provider = new BasicCredentialsProvider();
		provider.setCredentials(new AuthScope(domain, -1), null);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		if(MobileRewards.globalBuildConfig.isDeveloperModeOpenSsl()){
			// OpenSSL developer mode
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));  //do for development only
		}else{
			KeyStore trusted = null;
			InputStream in = null;
			try {
				trusted = KeyStore.getInstance("BKS");
				// This will bring in a .bks file and assign it to trustStore.
				in = context.getAssets().open("keystore");
				trusted.load(in, KEYSTORE.toCharArray());
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			SSLSocketFactory factory = null;
			try {
				factory = new AdditionalKeyStoresSSLSocketFactory(trusted);
			} catch (Exception e) {
				factory = null;
			}
			if (factory != null) {
				factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				schemeRegistry.register(new Scheme("https", factory, 443));
			}
		}


		clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.CREDS_PROVIDER, provider);

		http = new DefaultHttpClient(clientConnectionManager, params);
	}	

	public JSONObject execute(String url) throws NetworkException, AuthenticationException {
		try {
			return execute(url, (JSONObject) null);
		} catch (ServerException e) {
			throw new NetworkException();
		}
	}

	/**
	 * Makes a GET (JSONObject = null) or POST (JSONObject not null)
	 * @param url URL string to load as JSON
	 * @param postObject A JSON object to POST, or null to do a GET request
	 * @return The JSONObject returned from the server
	 * @throws NetworkException If the network failed 
	 * @throws AuthenticationException if it doesn't look like we're logged in 
	 * @throws ServerException if the server returned a non-OK response
	 */
	public JSONObject execute(String url, JSONObject postObject) throws NetworkException, AuthenticationException, ServerException {
		Log.d(debugTAG,DEBUG_LABEL_WEBCALL, url);
		long start = System.currentTimeMillis();
		try {
			HttpResponse response;
			if (postObject == null) {
				HttpGet httpget = new HttpGet( url);
				response = http.execute(httpget);
				resetIdleTimeOut();
			} else {
				HttpPost httppost = new HttpPost(url);

				httppost.setEntity(new StringEntity(postObject.toString()));

				httppost.setHeader("Content-type", "application/json");

				Log.d(debugTAG,DEBUG_LABEL_POST, postObject);
				response = http.execute(httppost);
				resetIdleTimeOut();
			}
			long after_execute = System.currentTimeMillis();

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d(debugTAG,"ERROR RESULT: "+response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == 401) {
					response.getEntity().consumeContent();
					setAuthToken(null, 0);
					throw new AuthenticationException();
				}
				response.getEntity().consumeContent();
				throw new ServerException();
			}

			HttpEntity entity = response.getEntity();

			String jsonText = EntityUtils.toString(entity, HTTP.UTF_8);

			Log.d(debugTAG,DEBUG_LABEL_RESULT, jsonText);

			JSONObject json = new JSONObject(jsonText);
			long end = System.currentTimeMillis();
			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				Log.d(debugTAG,"http execute stats: total/execute/json: "+(end-start)+"/"+(after_execute-start)+"/"+(end-after_execute));
			}
			return json;
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 401) {
				throw new AuthenticationException();
			} else {
				throw new ServerException();
			}
		} catch (AuthenticationException e) {
			setAuthToken(null, 0);
			throw e;
		} catch (ServerException e) {
			throw e;
		} catch (Exception e) {
			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				e.printStackTrace();
			}
			throw new NetworkException();
		} 
	}

	/**
	 * Makes a GET (params = null) or a form POST (params not null)
	 * @param url URL string to load as JSON
	 * @param params A list of NV pairs to post to the server
	 * @return The JSONObject returned from the server
	 * @throws NetworkException If the network failed 
	 * @throws AuthenticationException if it doesn't look like we're logged in 
	 */
	public JSONObject execute(String url, List<NameValuePair> params) throws NetworkException, AuthenticationException 	{
		Log.d(debugTAG,DEBUG_LABEL_WEBCALL, url);

		long start = System.currentTimeMillis();
		try {
			HttpResponse response;
			if (params == null) {
				//TODO HTTP DELETE and HTTP PUT would also be valuable, and won't be set back to POST
				HttpGet httpget = new HttpGet( url);
				response = http.execute(httpget);
				resetIdleTimeOut();
			} else {
				HttpPost httppost = new HttpPost(url);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params);
				httppost.setEntity(formEntity);

				// parameter values stay out of the log, they can carry passwords
				Log.d(debugTAG,DEBUG_LABEL_POST, params.size() + " parameters");
				response = http.execute(httppost);
				resetIdleTimeOut();
			}
			long after_execute = System.currentTimeMillis();

			if (response.getStatusLine().getStatusCode() != 200) {
				Log.d(debugTAG,"ERROR RESULT: "+response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() == 401) {
					response.getEntity().consumeContent();
					setAuthToken(null, 0);
					throw new AuthenticationException();
				}
				response.getEntity().consumeContent();
				throw new NetworkException();
			}

			HttpEntity entity = response.getEntity();


			String jsonText = EntityUtils.toString(entity, HTTP.UTF_8);

			Log.d(debugTAG,DEBUG_LABEL_RESULT, jsonText);

			JSONObject json = new JSONObject(jsonText);
			long end = System.currentTimeMillis();
			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				Log.d(debugTAG,"http execute stats: total/execute/json: "+(end-start)+"/"+(after_execute-start)+"/"+(end-after_execute));
			}
			return json;
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 401) {
				throw new AuthenticationException();
			} else {
				throw new NetworkException();
			}
		} catch (AuthenticationException e) {
			setAuthToken(null, 0);
			throw e;
		} catch (Exception e) {
			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				e.printStackTrace();
			}
			throw new NetworkException();
		} 
	}

	public InputStream executeStream(String url) throws NetworkException {
		HttpGet httpget = new HttpGet( url);

		InputStream instream = null;
		try {
			long start = System.currentTimeMillis();
			HttpResponse response = http.execute(httpget, httpContext );
			long end = System.currentTimeMillis();

			HttpEntity entity = response.getEntity();
			if (entity != null) {

				instream = entity.getContent();
			}

			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				Log.d(debugTAG,"http stream execute result: "+response.getStatusLine().toString()+" time: "+(end-start));
			}
		} catch (Exception e) {
			if (MobileRewards.globalBuildConfig.isDeveloperMode()){
				e.printStackTrace();
			}
			throw new NetworkException();
		} 
		return instream;
	}

	/**
	 * Retrieves the full product details for productID
	 * @param productID Product ID to retrieve
	 * @return Product containing the full product details.
	 * @throws NetworkException if there was a generalized network failure.
	 * @throws AuthenticationException if the auth token was not valid.
	 */
	public Product fetchProductDetail(String productID) throws NetworkException, AuthenticationException {
		return fetchProductDetail(productID, null);
	}



	/**
	 * Retrieves the full product details for productID
	 * @param productID Product ID to retrieve
	 * @param latLongStoreLocation A Location object containing a latitude/longitude to determine the store location
	 * @return Product containing the full product details.
	 * @throws NetworkException if there was a generalized network failure.
	 * @throws AuthenticationException if the auth token was not valid.
	 */
	public Product fetchProductDetail(final String productID, Location latLongStoreLocation) throws NetworkException, AuthenticationException {
		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_DETAIL);

		List<NameValuePair> nvps = new ArrayList<>(3);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", productID));
		nvps.add(new BasicNameValuePair("it", "l"));  //full image details please
		addLocation(nvps, latLongStoreLocation);
		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("prd")) {
			try {
				JSONObject json_product = result.getJSONObject("prd");
				//error codes 1000 and 1001 mean the session is no longer valid
				if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
					clearAuthToken();
					throw new AuthenticationException();
				} else {
					if (!(!json_product.isNull("ec") && json_product.getInt("ec") == 0)) {
						return null;
					}
				}
				return new Product(json_product);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/**
	 * Retrieves updated price and availability data for a product (presumably one that has already been populated from the browse list)
	 * @param product A product to update with price and availability data
	 * @return The product, updated with current price and availability information
	 * @throws NetworkException If the network died
	 * @throws AuthenticationException If the authentication token was invalid
	 */
	public Product fetchProductPrice(Product product) throws NetworkException, AuthenticationException 	{

		if (product != null && product.productId != null) {
			StringBuilder url = new StringBuilder(restURL);
			url.append(PRODUCT_PRICE);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			nvps.add(new BasicNameValuePair("at", authToken));
			nvps.add(new BasicNameValuePair("pid", product.productId));

			Log.d(debugTAG, DEBUG_LABEL_WEBCALL, url);
			JSONObject result = execute(url.toString(), nvps);


			if (result != null && !result.isNull("prd")) {
				try {
					JSONObject json_product = result.getJSONObject("prd");

					//error codes 1000 and 1001 mean the session is no longer valid
					if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
						clearAuthToken();
						throw new AuthenticationException();
					} 
					if (!json_product.isNull("av")) {
						try {
							product.availability = json_product.getString("av");
						} catch (JSONException e){
							return null;
						}
					}
					if (!json_product.isNull("pip")) {
						product.price = json_product.getInt("pip");
					}
				} catch (JSONException e) {
					return null;
				}

			}
		}
		return product;
	}

	/**
	 * Retrieve a list of reviews for productID
	 * @param productID Product ID for which to retrieve reviews
	 * @param page between 0 and total pages
	 * @param itemsPerPage number of reviews per page to retrieve
	 * @param metaData Retrieve meta data back from the server, such as results per page and current page within reviews 
	 * @return An array of Review objects
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Review[] fetchProductReviews(String productID, int page, int itemsPerPage, SearchMetaData metaData) throws NetworkException, AuthenticationException {

		if (productID == null){
			return null;
		}

		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_REVIEWS);

		List<NameValuePair> nvps = new ArrayList<>(4);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", productID));
		//Items per page
		nvps.add(new BasicNameValuePair("nbr", String.valueOf(itemsPerPage)));
		//Index of the first review on the requested page
		nvps.add(new BasicNameValuePair("currIdx", String.valueOf(page*itemsPerPage)));
		JSONObject result = execute(url.toString(), nvps);

		Review[] tempReviews = null;
		if (result != null && !result.isNull("prd")) {
			try {
				JSONObject json_product = result.getJSONObject("prd");
				//error codes 1000 and 1001 mean the session is no longer valid
				if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
					clearAuthToken();
					throw new AuthenticationException();
				}
				int indexOfFirstReview = json_product.getInt("fri");
				int indexOfLastReview = json_product.getInt("lri");
				int indexOfTotalReviews = json_product.getInt("trs");

				//Record the metadata with total number of reviews
				metaData.totalNumberRowsAvailable = indexOfTotalReviews;

				int fetchNumber = indexOfLastReview - indexOfFirstReview + 1;

				if (fetchNumber > 0){
					tempReviews = new Review[fetchNumber];	
					JSONArray review_array = JSONHelper.JSONArrayFix(json_product, "rvs");
					for (int index = 0; index < fetchNumber; index++) {
						JSONObject review_row = review_array.getJSONObject(index);
						tempReviews[index] = new Review(review_row);
					}
				}
			} catch (JSONException e) {
			}
		}
		return tempReviews;
	}

	/**
	 * Retrieve the attributes belonging to this product.
	 * @param product_id The product ID
	 * @return An array of Attributes
	 * @throws NetworkException if there was a communication failure with the server
	 * @throws AuthenticationException if the authentication token was not valid
	 */
	public Attribute[] fetchProductAttributes(String product_id) throws NetworkException, AuthenticationException {

		if (product_id == null)
			return null;

		Attribute[] tempAttributes = null;

		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_ATTRIBUTES);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", product_id));
		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("prd")) {
			try {
				JSONObject json_product = result.getJSONObject("prd");
				//error codes 1000 and 1001 mean the session is no longer valid
				if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				JSONArray attribute_array = JSONHelper.JSONArrayFix(json_product, "atrs");
				int fetchNumber = attribute_array.length();

				tempAttributes = new Attribute[fetchNumber];	
				for (int index = 0; index < fetchNumber; index++) {
					JSONObject attribute_row = attribute_array.getJSONObject(index);
					tempAttributes[index] = new Attribute(attribute_row);
				}

			} catch (JSONException e) {
			}
		}
		return tempAttributes;
	}

	/**
	 * Retrieve the product features (a list of features) belonging to this product.
	 * @param product_id the product ID
	 * @return An array of feature strings
	 * @throws NetworkException if there was a communication failure with the server
	 * @throws AuthenticationException if the authentication token was not valid
	 */
	public String[] fetchProductFeatures(String product_id) throws NetworkException, AuthenticationException {

		if (product_id == null)
			return null;

		String[] tempFeatures = null;

		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_FEATURES);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", product_id));
		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("prd")) {
			try {
				JSONObject json_product = result.getJSONObject("prd");

				//error codes 1000 and 1001 mean the session is no longer valid
				if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				JSONArray features_array = JSONHelper.JSONArrayFixString(json_product, "fts");
				int fetchNumber = features_array.length();

				tempFeatures = new String[fetchNumber];	
				for (int i = 0; i < fetchNumber; i++) {
					tempFeatures[i] = features_array.getString(i);
				}

			} catch (JSONException e) {
			}
		}
		return tempFeatures;
	}


	/**
	 * Retrieve the product description for this product.
	 * @param product_id the product ID
	 * @return the product description
	 * @throws NetworkException if there was a communication failure with the server
	 * @throws AuthenticationException if the authentication token was not valid
	 */
	public String fetchProductDescription(String product_id) throws NetworkException, AuthenticationException {

		if (product_id == null)
			return null;

		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_DESCRIPTION);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", product_id));
		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("prd")) {
			try {
				JSONObject json_product = result.getJSONObject("prd");
				//error codes 1000 and 1001 mean the session is no longer valid
				if (!json_product.isNull("ec") && (json_product.getInt("ec") == 1000 || json_product.getInt("ec") == 1001)) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				return json_product.getString("fd");

			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Activates the application with a registration code
	 *
	 * @param registrationCode A valid registration code used to refer to the site
	 * @return true only when the application settings were stored.
	 */
	public boolean activateRegistration(String registrationCode) throws NetworkException {
		
		boolean success = true;

		//if (auto-registration is enabled and there are pre-built ApplicationSettings waiting) {
		if (MobileRewards.globalApplicationConfig.isAutoRegister()) {

			ApplicationSettings autoRegisterAppSettings = 
					MobileRewards.globalApplicationConfig.getAutoRegisterApplicationSettings();

			if (null != autoRegisterAppSettings) {

				//set them
				try {
					MobileRewards.setApplicationSettings(autoRegisterAppSettings);
				} 
				catch (AppPersistenceException e) {
					return false;
				}

				return true;
			}
		}

		StringBuilder url = new StringBuilder(restURL);
		url.append(REGISTRATION);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("ak", registrationCode));
		nvps.add(new BasicNameValuePair("csd", "l"));

		JSONObject result = null;
		try {
			result = execute(url.toString(), nvps);
		} catch (AuthenticationException e) {
			//Scope whatever comes back.
		}
		if (result != null && !result.isNull("reg")) {
			try {
				JSONObject result_registration = result.getJSONObject("reg");
				ApplicationSettings applicationSettings = new ApplicationSettings(result_registration);
				applicationSettings.setRegistrationCode(registrationCode);
				MobileRewards.setApplicationSettings(applicationSettings);

			} catch (JSONException | InvalidApplicationSettingException | AppPersistenceException e) {
				// TODO How to handle errors in STORING application settings?
				success = false;
			}
		} else {
			success = false;
		}
		return success;

	}

	/**
	 * Logs into the 3d party's rewards catalog
	 *
	 * @param userName The user's username
	 * @param password The user's password
	 * @param financialInstitution Currently-select financial institution, or null if none is chosen.
	 * @return SUCCESS or an error code.
	 */
	public int login(String userName, String password, String financialInstitution) throws NetworkException, ServiceUnavailableException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(LOGIN);

		String activeRegistrationCode = MobileRewards.getAppSettings().getRegistrationCode();
		List<NameValuePair> nvps = new ArrayList<>(4);
		nvps.add(new BasicNameValuePair("ak", activeRegistrationCode));
		nvps.add(new BasicNameValuePair("acct", userName));
		nvps.add(new BasicNameValuePair("pw", password));

		if (financialInstitution != null) {
			nvps.add(new BasicNameValuePair("areaid", financialInstitution));
		}

		if(MobileRewards.whereAmI.getLatitude() != 0 || MobileRewards.whereAmI.getLongitude() != 0)
		{
			nvps.add(new BasicNameValuePair("la", String.valueOf(MobileRewards.whereAmI.getLatitude())));
			nvps.add(new BasicNameValuePair("long", String.valueOf(MobileRewards.whereAmI.getLongitude())));
		}

		JSONObject result = execute(url.toString(), nvps);

		if (result == null) {
			return SERVER_ERROR;
		}

		JSONObject auth = null;
		auth = JSONHelper.getJSONObject(result, "auth");
		if (auth == null) {
			return SERVER_ERROR;
		} 

		try {
			auth = result.getJSONObject("auth");

			int errorCode = auth.getInt("ec");
			if (errorCode == 1001) {
				throw new ServiceUnavailableException(); 
			} else if (errorCode != 0) {
				return AUTH_ERROR;
			}

			String authToken = auth.getString("at");
			String expirationString = auth.getString("eo");

			Time tempTime = new Time();  //Time is timezone aware, so this will be in local time
			tempTime.parse3339(expirationString);

			setAuthToken(authToken, tempTime.toMillis(false));

			// switch off the previous user
			MobileRewards.reloadUserData(userName);


			// added for earn
			boolean earnEnabled = auth.optBoolean("ee", false);
			MobileRewards.currentUser.setEarnEnabled(earnEnabled);

			boolean eCertEnabled = auth.optBoolean("ecertenabled",false);
			MobileRewards.currentUser.setElectronicDeliveryEnabled(eCertEnabled);

			// user info sent along with the login response
			if (!auth.isNull("mu")) {
				JSONObject json_user = auth.getJSONObject("mu");
				MobileRewards.currentUser.fromJSON(json_user);				
				MobileRewards.saveCurrentUserIfAllowed();
			}

			// otherwise go to the server to get user info
			else {
				fetchUserInfo();
			}


			if (!auth.isNull("eauth")) {
				JSONObject jsonEarnInfo = auth.getJSONObject("eauth");
				MobileRewards.currentUser.setEarnInfo(new Earn(jsonEarnInfo));
				MobileRewards.saveCurrentUserIfAllowed();
			} else {
				MobileRewards.currentUser.setEarnEnabled(false);				
			}

			//If the user has a photo URL, then update the application settings
			if (null != MobileRewards.currentUser.getUserImage() && MobileRewards.currentUser.getUserImage().length() > 0) {
				MobileRewards.getAppSettings().setImageURL(MobileRewards.currentUser.getUserImage());
			}

			MobileRewards.currentUser.setValidEmail(!auth.optString("ie", "false").equals("true"));

			loggedIn = true;
			return SUCCESS;
		} catch (JSONException e) {
		}
		return SERVER_ERROR;
	}

	/**
	 * Logs into the 3d party's rewards catalog
	 * 
	 * @param samlToken SAML token to uniquely identify customer
	 * @param ssoParms parameters to pass back to the server for logging in, once they have provided registration information
	 * @return SUCCESS or an error code
	 */
	public int loginSSO(String samlToken, LoginSSOParams ssoParms) throws NetworkException, ServiceUnavailableException, AuthenticationException{
		StringBuilder url = new StringBuilder(restURL);
		url.append(LOGIN_SSO);

		List<NameValuePair> nvps = new ArrayList<>(1);
		nvps.add(new BasicNameValuePair("token", samlToken));

		JSONObject result = execute(url.toString(), nvps);

		if (result == null) {
			return SERVER_ERROR;
		}

		JSONObject sur = null;
		sur = JSONHelper.getJSONObject(result, "sur");
		if (sur == null) {
			return SERVER_ERROR;
		} 

		//if the session is invalid return error code
		if (JSONHelper.getInt(sur, "ec", -1) != 0){
			return AUTH_ERROR;
		}

		// activation (login)
		JSONObject auth = null;
		auth = JSONHelper.getJSONObject(sur, "auth");
		if (auth == null) {
			// see if this is a condensed registration case
			boolean isCondensedRegistrationAvailable = sur.optBoolean("cra", false);
			if (isCondensedRegistrationAvailable) {
				JSONObject registrationProperty = sur.optJSONObject("rp");
				if (registrationProperty != null) {
					// this is a condensed registration case where the user authenticated 
					// correctly but will need to finish registration
					String memberID = registrationProperty.optString("val", null);
					ssoParms.memberID = memberID;
					return CONDENSED_REGISTRATION;
				} else {
					return SERVER_ERROR;
				}
			}
			return AUTH_ERROR;
		} 

		try {
			int errorCode = auth.getInt("ec");
			if (errorCode == 1001) {
				throw new ServiceUnavailableException(); 
			} else if (errorCode != 0) {
				return AUTH_ERROR;
			}

			String authToken = auth.getString("at");
			String expirationString = auth.getString("eo");

			Time tempTime = new Time();  //Time is timezone aware, so this will be in local time
			tempTime.parse3339(expirationString);

			setAuthToken(authToken, tempTime.toMillis(false));

			// switch off the previous user
			MobileRewards.reloadUserData(samlToken);

			JSONObject json_user = auth.getJSONObject("mu");
			MobileRewards.currentUser.fromJSON(json_user);

			MobileRewards.currentUser.setValidEmail(!auth.optString("ie", "false").equals("true"));

			return SUCCESS;
		} catch (JSONException e) {
		}
		return SERVER_ERROR;
	}

	/**
	 * Activates a user learned from SAML login information
	 * 
	 * @param memberID User ID of the user associated with the SAML token
	 * @param email e-mail address of the user associated with the SAML token
	 * @param registrationChannel registration channel of the user
	 * @return boolean if activation successful
	 */
	public boolean condensedRegistration(String memberID, String email, String registrationChannel) throws NetworkException{
		boolean success = false;

		StringBuilder url = new StringBuilder(restURL);
		url.append(LOGIN_CONDENSED_REGISTRATION);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("mid", memberID));
		nvps.add(new BasicNameValuePair("rc",  registrationChannel));
		nvps.add(new BasicNameValuePair("emrc", email));
		nvps.add(new BasicNameValuePair("ec",  "y"));
		nvps.add(new BasicNameValuePair("eo",  "n"));

		//TODO Flesh this up so "pl" can be changed.
		nvps.add(new BasicNameValuePair("pl",  "en"));

		JSONObject result = null;
		try {
			result = execute(url.toString(), nvps);
		} catch (AuthenticationException e) {
			//Scope whatever comes back.
		}
		if (result != null && !result.isNull("sur")) {
			try {
				JSONObject sur = result.getJSONObject("sur");

				//if the session is invalid return error code
				int errorCode = sur.getInt("ec");
				if (errorCode != 0){
					return success;
				}
			} catch (JSONException e) {
				return success;
			}
		} else {
			return success;
		}
		success = true;

		return success;
	}

	/**
	 * Log out of the session.
	 * @return false if there was an error, true if it succeeded.
	 * @throws NetworkException if the server cannot be reached
	 */
	public boolean logout() throws NetworkException {
		boolean success = false;

		String oldAuthToken = authToken;
		clearAuthToken();
		loggedIn = false;
		StringBuilder url = new StringBuilder(restURL);
		url.append(LOGOUT);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("at", oldAuthToken));

		JSONObject result = null;
		try {
			result = execute(url.toString(), nvps);
		} catch (AuthenticationException e) {
			return success;
		}
		if (result != null && !result.isNull("auth")) {
			try {
				JSONObject auth = result.getJSONObject("auth");

				//if the session is invalid return error code
				int errorCode = auth.getInt("ec");
				if (errorCode != 0){
					return success;
				}
			} catch (JSONException e) {
				return success;
			}
		}
		success = true;

		return success;
	}

	/**
	 * Refresh the user's points balance.
	 * 
	 * @param curUser pass the user object in by reference, so it can be updated directly
	 * @return true if it succeeded, false if the response could not be read.
	 * @throws NetworkException if the server cannot be reached
	 */
	public boolean fetchUserPoints(User curUser) throws NetworkException, AuthenticationException {
		boolean success = true; //in theory.

		StringBuilder url = new StringBuilder(restURL);
		url.append(USER_POINTS);

		List<NameValuePair> nvps = new ArrayList<>(1);
		nvps.add(new BasicNameValuePair("at", authToken));

		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("user")) {
			try {				
				JSONObject resultUser = result.getJSONObject("user");
				//if the session is invalid return auth error code
				if (!resultUser.isNull("ec") && resultUser.getInt("ec") == 1000) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				curUser.setBalance(resultUser.getLong("points"));
			} catch (JSONException e) {
				return false;
			}
		}

		APIController.setPointsRefreshSuccess();
		return success;
	}

	/**
	 * A complete hack to validate the user within the application
	 * @return 	1	if they are validated and it succeeded.
	 * 			0	if auth tokens are expired and the actual auth will attempt to refresh the auth token
	 * 			-1	if there are auth tokens, but they just don't match up on the server
	 * @throws NetworkException if the server cannot be reached
	 */
	public int fetchUserValidation() throws NetworkException, AuthenticationException {

		int success = 0;

		if (isAuthTokenValid() && !isAuthTokenExpired()){

			StringBuilder url = new StringBuilder(restURL);
			url.append(USER_VALIDATE);

			List<NameValuePair> nvps = new ArrayList<>(1);
			nvps.add(new BasicNameValuePair("at", authToken));

			JSONObject result = execute(url.toString(), nvps);

			if (result != null) {
				success = 1;
				try{
					if (!result.isNull("user")) {
						JSONObject resultUser = result.getJSONObject("user");
						//if the session is invalid return auth error code
						if (!resultUser.isNull("ec") && resultUser.getInt("ec") == 1000) {
							success = 0;
						}
					}
				} catch (JSONException e) {
					success = -1;
				}
			}
		}
		return success;
	}

	/**
	 * Checks with the server whether or not the version of this application is valid (if there is forced upgrade for example)
	 * 
	 * @param versionNumber Version number of this application
	 * @return true if this app is the current version in the application store
	 * @throws NetworkException if there was a networking problem
	 * @throws AuthenticationException if there was in issue authenticating this app
	 */
	public boolean fetchVersionCheck(int versionNumber) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(VERSION_CHECK);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("v", String.valueOf(versionNumber)));
		nvps.add(new BasicNameValuePair("s", "android"));

		JSONObject result = execute(url.toString(), nvps);

		Boolean success = false;
		if (result != null && !result.isNull("ver")) {
			try {
				JSONObject version = result.getJSONObject("ver");

				//error code 0 means this version is accepted
				int errorCode = version.getInt("ec");
				if (errorCode == 0){
					success = true; //we are in sync with the official application store
				} else {
					success = false;
				}

				MobileRewards.systemMessageLocation = version.optString("dl", null);
				MobileRewards.systemMessage = version.optString("mt", null);  //mt = message text
			} catch (JSONException e) {
				return success;
			}
		}

		return success;
	}


	/**
	 * Retrieves the image URLs for productID
	 * @param productID Product ID to retrieve
	 * @return Large image URLs in row 0, thumbnail URLs in row 1.
	 * @throws NetworkException if there was a generalized network failure.
	 * @throws AuthenticationException if the auth token was not valid.
	 */
	public String[][] fetchProductImages(String productID) throws NetworkException, AuthenticationException {
		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_IMAGES);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("pid", productID));

		String[][] tempImages = null;

		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("prd")) {
			try {
				int index;
				JSONObject product = result.getJSONObject("prd");

				//if the session is invalid return auth error code
				if (!product.isNull("ec") && product.getInt("ec") == 1000) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				JSONArray images = JSONHelper.JSONArrayFix(product, "pimgs");

				int imageCount = images.length();

				tempImages = new String[2][imageCount]; 

				JSONObject row;

				for (index = 0; index < imageCount; index++) {
					row = images.getJSONObject(index);

					tempImages[0][index] = row.getString("liu");
					//TODO define small screen density
					tempImages[1][index] = row.optString("tniu", row.optString("siu", row.optString("liu")));

				} 
			} catch (JSONException e) {
				return null;
			}
		}
		return tempImages;
	}

	/**
	 * Fetches the results from our category call using the node ID and sorts the results by category or product
	 * by putting them into two separate lists in the FetchCategoriesOutPackage.
	 * @param nodeId Node ID to lookup
	 * @param shippingMethod //TODO Correlate to varioius delivery types
	 * @param returnPackage Receives both lists.  Also has properties for other interesting data
	 * @return true if this returned categories, false if it returned products
	 * @throws NetworkException If there was a general network failure - also here for convenience and lazy exception checking - an AuthenticationException invalidates the auth token as well
	 * @throws AuthenticationException If the auth token was rejected
	 */
	public boolean fetchCategories(final String nodeId, DELIVERY_TYPE shippingMethod, FetchCategoriesOutPackage returnPackage) throws NetworkException, AuthenticationException {
		return fetchCategories(nodeId, returnPackage, 1, 20, 1,  shippingMethod, null, null);
	}

	/**
	 * Fetches the results from our category call using the node ID and sorts the results by category or product
	 * by putting them into two separate lists in the FetchCategoriesOutPackage.
	 * @param nodeId Node ID to lookup
	 * @param shippingMethod //TODO Correlate to varioius delivery types
	 * @param keyword Keyword to use in search parameters
	 * @param returnPackage Receives both lists.  Also has properties for other interesting data
	 * @return true if this returned categories, false if it returned products
	 * @throws NetworkException If there was a general network failure - also here for convenience and lazy exception checking - an AuthenticationException invalidates the auth token as well
	 * @throws AuthenticationException If the auth token was rejected
	 */
	
	public boolean fetchCategories(final String nodeId, DELIVERY_TYPE shippingMethod, String keyword, FetchCategoriesOutPackage returnPackage) throws NetworkException, AuthenticationException {
		return fetchCategories(nodeId, returnPackage, 1, 20, 1,  shippingMethod, keyword, null);
	}
	
	public boolean fetchCategories(final String nodeId, FetchCategoriesOutPackage returnPackage, int pageNumber, int itemsPerPage, int sort, DELIVERY_TYPE shippingMethod, SearchMetaData metaData) throws NetworkException, AuthenticationException {
		return fetchCategories(nodeId, returnPackage, pageNumber, itemsPerPage, sort, shippingMethod, null, metaData);
	}
	
	/**
	 * Fetches the results from our category call using the node ID and sorts the results by category or product
	 * by putting them into two separate lists.
	 * @param nodeId Node ID to lookup
	 * @param pageZeroIndex Page number to fetch.
	 * @param itemsPerPage Number of items to fetch.
	 * @param outMetaData Pass back an object containing useful data for next/prev page searches
	 * @param shippingMethod //TODO Correlate to varioius delivery types
	 * @return true if this returned categories, false if it returned products		//TODO finalize a true/false list or an enumeration for this
	 * @throws NetworkException	If there was a general network failure - also here for convenience and lazy exception checking - an AuthenticationException invalidates the auth token as well
	 * @throws AuthenticationException	If the auth token was rejected
	 */
	public boolean fetchCategories(final String nodeId, FetchCategoriesOutPackage returnPackage, int pageZeroIndex, int itemsPerPage, int sort, 
								    DELIVERY_TYPE shippingMethod, String keyword, SearchMetaData metaData) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(PRODUCT_BROWSE);

		List<NameValuePair> nvps = new ArrayList<>(9);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("nid", nodeId));
		nvps.add(new BasicNameValuePair("rco", "Y"));
		//Items per page
		nvps.add(new BasicNameValuePair("nbr", String.valueOf(itemsPerPage)));
		//Page to fetch
		nvps.add(new BasicNameValuePair("page", String.valueOf(pageZeroIndex)));
		nvps.add(new BasicNameValuePair("st", String.valueOf(sort)));
		//Store Pickup
		String isoFlag = "N";
		//E-Delivery
		String edelFlag = "N";

		switch (shippingMethod){
		case INSTORE:
			isoFlag = "Y";
			break;
		case ELECTRONIC:
			edelFlag = "Y";
			break;
		default:
			break;
		}

		nvps.add(new BasicNameValuePair("iso", isoFlag));
		nvps.add(new BasicNameValuePair("edel", edelFlag));
		nvps.add(new BasicNameValuePair("it", "l"));
		
		if( keyword != null && !"".equals(keyword)){
			nvps.add(new BasicNameValuePair("kw", keyword)); 
		}

		List<Category> categories = new ArrayList<>();
		List<Product> products = new ArrayList<>();

		JSONObject result = execute(url.toString(), nvps);

		List<Integer> sortTypes = null;
		
		Boolean success = true;
		if (result != null && !result.isNull("sr")) {
			try {
				JSONObject productjson = result.getJSONObject("sr");
				//error code 1000 means the session is no longer valid
				if (!productjson.isNull("ec") && productjson.getInt("ec") == 1000) {
					clearAuthToken();
					throw new AuthenticationException();
				} 
				//Record the metadata with total number of rows
				long indexOfTotalRows = 0;
				if (!productjson.isNull("tr")){
					indexOfTotalRows = productjson.getLong("tr");
				}
				if (null != metaData){
					metaData.totalNumberRowsAvailable = indexOfTotalRows;
				}
				//numresults is the old metadata
				if (null != returnPackage) {
					returnPackage.numResults = indexOfTotalRows;
				}
				//categories
				if (!productjson.isNull("pcats")){
					JSONArray category_array = JSONHelper.JSONArrayFix(productjson, "pcats");

					int fetchNumber = category_array.length();
					if (fetchNumber > 0){
						for (int index = 0; index < fetchNumber; index++) {
							JSONObject category_row = category_array.getJSONObject(index);
							Category replacement = new Category(category_row);
							categories.add(replacement);
						}
					}
				}
				
				if(!productjson.isNull("availsrttypes"))
				{
					JSONArray sortTypesJSON = JSONHelper.JSONArrayFix(productjson, "availsrttypes");
					
					sortTypes = new ArrayList<>(sortTypesJSON.length());
					
					for(int i = 0; i < sortTypesJSON.length(); i++)
					{
						sortTypes.add(sortTypesJSON.getInt(i));
					}
				}
				

				//products
				//TODO This block will be replaced when fetchProductPrice is refactored/consumed as well
				if (!productjson.isNull("prds")){
					JSONArray product_array = JSONHelper.JSONArrayFix(productjson, "prds");
					int fetchNumber = product_array.length();
					if (fetchNumber > 0){
						for (int index = 0; index < fetchNumber; index++) {
							JSONObject product_row = product_array.getJSONObject(index);
							products.add(new Product(product_row));
						}
					}
					success = false;
				}
			} catch (JSONException e) {
			} 
		}
		returnPackage.categoryList = categories;
		returnPackage.productList = products;
		returnPackage.sortTypes = sortTypes;
		return success;
	}

	/**
	 * Retrieve a list of stores that have these products in stock
	 * @param zipcode A zipcode to search near.  
	 * @param miles The number of miles in the search radius for store availability.
	 * @param cart	A Map of Products, from which the product ID's are extracted.
	 * @return
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Store[] fetchStores(final String zipcode, int miles, Map<String, Product> cart) throws NetworkException, AuthenticationException {
		Product[] products = cart.values().toArray( new Product[cart.values().size()] );
		return fetchStores(zipcode, miles, listProductsCommaSeperated(products));
	}

	public Store[] fetchStores(double gpslat, double gpslong, int miles, Map<String, Product> cart) throws NetworkException, AuthenticationException {
		Product[] products = cart.values().toArray( new Product[cart.values().size()] );
		return fetchStores(gpslat, gpslong, miles, listProductsCommaSeperated(products));
	}

	private String listProductsCommaSeperated(Product[] listOfProducts) {
		String productList = null;
		if (listOfProducts != null){		
			int size = listOfProducts.length;
			for (int index = 0; index < size; index ++){
				if (productList == null) {
					productList = listOfProducts[index].productId;
				} else {
					productList = productList + "," + listOfProducts[index].productId;
				}
			}
		}
		return productList;
	}


	/**
	 * Retrieve a list of stores that have these products in stock
	 * @param zipcode A zipcode to search near.  
	 * @param miles The number of miles in the search radius for store availability.
	 * @param productID A comma separated String list of product ID's from which to search on.
	 * @return
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Store[] fetchStores(final String zipcode, int miles, String productID) throws NetworkException, AuthenticationException {

		Store[] returnStores = null;
		if (productID != null){
			StringBuilder url = new StringBuilder(restURL);
			url.append(STORE_AVAIL);

			List<NameValuePair> nvps = new ArrayList<>(3);
			nvps.add(new BasicNameValuePair("addr", zipcode));
			nvps.add(new BasicNameValuePair("dist", String.valueOf(miles)));
			nvps.add(new BasicNameValuePair("pid", productID));

			returnStores = fetchStores(url, nvps);
		} else {
			returnStores = fetchStores(zipcode, miles);
		}

		return returnStores;
	}

	/**
	 * Retrieve a list of stores that have these products in stock
	 * @param gpslat Latitude to search near.
	 * @param gpslong Longitude to search near.
	 * @param miles The number of miles in the search radius for store availability.
	 * @param productID A comma separated String list of product ID's from which to search on.
	 * @return
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Store[] fetchStores(double gpslat, double gpslong, int miles, String productID) throws NetworkException, AuthenticationException {

		Store[] returnStores = null;
		if (productID != null){
			StringBuilder url = new StringBuilder(restURL);
			url.append(STORE_AVAIL);

			List<NameValuePair> nvps = new ArrayList<>(4);
			nvps.add(new BasicNameValuePair("lat", String.valueOf(gpslat)));
			nvps.add(new BasicNameValuePair("long", String.valueOf(gpslong)));
			nvps.add(new BasicNameValuePair("dist", String.valueOf(miles)));
			nvps.add(new BasicNameValuePair("pid", productID));
			returnStores = fetchStores(url, nvps);
		} else {
			returnStores = fetchStores(gpslat, gpslong, miles);
		}

		return returnStores;
	}


	/**
	 * Retrieve a list of Stores near the provided zipcode.
	 * @param zipcode A zipcode to search near.  
	 * @param miles The number of miles in the search radius for store availability.
	 * @return
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Store[] fetchStores(final String zipcode, int miles) throws NetworkException, AuthenticationException {

		Store[] returnStores = null;
		StringBuilder url = new StringBuilder(restURL);
		url.append(STORE_LOCATION_ZIP);

		List<NameValuePair> nvps = new ArrayList<>(2);
		nvps.add(new BasicNameValuePair("addr", zipcode));
		nvps.add(new BasicNameValuePair("dist", String.valueOf(miles)));

		returnStores = fetchStores(url, nvps);
		return returnStores;
	}

	/**
	 * Retrieve a list of Stores near the provided latitude/longitude.
	 * @param gpslat Latitude to search near.
	 * @param gpslong Longitude to search near.
	 * @param miles The number of miles in the search radius for store availability.
	 * @return
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Store[] fetchStores(double gpslat, double gpslong, int miles) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(STORE_LOCATION_LAT);

		List<NameValuePair> nvps = new ArrayList<>(4);
		nvps.add(new BasicNameValuePair("lat", String.valueOf(gpslat)));
		nvps.add(new BasicNameValuePair("long", String.valueOf(gpslong)));
		nvps.add(new BasicNameValuePair("dist", String.valueOf(miles)));

		return fetchStores(url, nvps);
	}

	private Store[] fetchStores(StringBuilder url, List<NameValuePair> nvps) throws NetworkException, AuthenticationException  {
		nvps.add(new BasicNameValuePair("at", authToken));

		JSONObject result = execute(url.toString(), nvps);

		Store[] returnStores = null;

		if (result != null) {
			boolean nodatareturned = result.isNull("sr");
			try {
				if(!nodatareturned){
					JSONObject json_results = result.getJSONObject("sr");
					//if the session is invalid return error code
					if (!json_results.isNull("ec") && json_results.getInt("ec") == 1000) {
						clearAuthToken();
						throw new AuthenticationException();
					}

					int fetchNumber = json_results.getInt("tr");

					if (fetchNumber > 0){
						JSONArray stores_array = JSONHelper.JSONArrayFix(json_results, "strs");
						returnStores = new Store[fetchNumber];
						for (int index = 0; index < fetchNumber; index++) {
							JSONObject store_row = stores_array.getJSONObject(index);
							returnStores[index] = new Store(store_row);
						}
					}
				}
			} catch (JSONException e) {
			} 
		}
		return returnStores;
	}

	// fetch the validateAddress information
	public OrderInfo fetchValidateAddress(OrderInfo orderInfoToValidate) 
			throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(ORDER_ADDRESS_VALIDATE);

		JSONObject nvps = new JSONObject();
		OrderInfo newOrderInfo = null;

		JSONObject result;
		try {

			orderInfoToValidate.setAuthToken(authToken);
			nvps.put("ord", orderInfoToValidate.getShortJSON());
			result = execute(url.toString(), nvps);
			newOrderInfo = new OrderInfo(result.getJSONObject("ord"));

		} catch (ServerException e) {
			throw new NetworkException();
		} catch (AuthenticationException e) {
			throw e;
		} catch (NetworkException e) {
			throw e;
		} catch (Exception e) {
		}
		return newOrderInfo;
	}

	// validate the order
	public ValidateOrderResults fetchValidateOrder(
			OrderInfo orderInfoToValidate) throws NetworkException,
			AuthenticationException, ServerException {

		ValidateOrderResults validResult = new ValidateOrderResults();

		StringBuilder url = new StringBuilder(restURL);
		url.append(ORDER_VALIDATE);

		JSONObject nvps = new JSONObject();
		try {
			orderInfoToValidate.setAuthToken(authToken);
			nvps.put("ord", orderInfoToValidate.getShortJSON());
			JSONObject result = execute(url.toString(), nvps);

			if (null != result) {
				JSONObject jsonOrderInfo = result.getJSONObject("ord");
				validResult.validatedOrderInfo = new OrderInfo(jsonOrderInfo);

				// it means success
				validResult.result = 1L;

				if (!jsonOrderInfo.isNull(ITEMS)) {
					List<Product> validProductList = new ArrayList<Product>();
					// parse simple json product list performing JSONFix fix if there is only one item
					JSONArray jsonProductList = JSONHelper.JSONArrayFix(jsonOrderInfo, ITEMS);
					int count = jsonProductList.length();
					for (int i = 0; i < count; i++) {
						try {
							validProductList.add(new Product(jsonProductList.getJSONObject(i)));
						} catch (JSONException e) {
						}
					}
					// don't set until done building
					validResult.validatedProductInfo = validProductList;
				}
			}
		} catch (JSONException e) {
		}
		return validResult;
	}

	//transmit the order
	public JSONObject fetchOrder(OrderInfo orderInfoToTransmit)
			throws NetworkException, AuthenticationException, ServerException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(ORDER);

		JSONObject nvps = new JSONObject();
		JSONObject newOrderInfo = null;

		try {
			orderInfoToTransmit.setAuthToken(authToken);
			nvps.put("ord", orderInfoToTransmit.getShortJSON());

			JSONObject result = execute(url.toString(), nvps);

			if (result != null){
				newOrderInfo = result.getJSONObject("ord");
			}
		} catch (JSONException e) {
		}
		return newOrderInfo;
	}

	/**
	 * This is a fetch retailer based on (US) zipcodes.
	 * @param mobileZipCode             : zip code for retailer search
	 * @param keyword                   : keyword or phrase based on which results are filtered
	 * @param page                      : pass in any page number between 0 and (totalPages-1), inclusive - 0 indicating the first page
	 * @param metaData                  : an outbound copy of metadata (SearchMetadata class fits the bill nicely)
	 * @return List 		                : list of retailers
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public List<Retailer> fetchRetailer(String mobileZipCode, String keyword, int page, SearchMetaData metaData) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(RETAIL_SEARCH_ZIP);

		List<NameValuePair> nvps = new ArrayList<>(4);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("zip", String.valueOf(mobileZipCode)));
		nvps.add(new BasicNameValuePair("pg", String.valueOf(page)));

		//TODO This should be set up to use whatever delimeter is in place here
		if( keyword != null && !"".equals(keyword)) {
			nvps.add(new BasicNameValuePair("kw", String.valueOf(keyword)));
		}

		return fetchRetailer(url, nvps, page, metaData);
	}

	/**
	 * This is a fetch retailer based on a latitude/longitude.
	 * @param locaitonLat               : latitude for retailer search
	 * @param locationLong              : longitude for retailer search
	 * @param page                      : pass in any page number between 0 and (totalPages-1), inclusive - 0 indicating the first page
	 * @param metaData                  : an outbound copy of metadata (SearchMetadata class fits the bill nicely)
	 * @return List 		                : list of retailers
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public List<Retailer> fetchRetailer(double locaitonLat, double locationLong, int page, SearchMetaData metaData) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(RETAIL_SEARCH_NEAR);

		List<NameValuePair> nvps = new ArrayList<>(4);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("la", String.valueOf(locaitonLat)));
		nvps.add(new BasicNameValuePair("long", String.valueOf(locationLong)));
		nvps.add(new BasicNameValuePair("pg", String.valueOf(page)));

		return fetchRetailer(url, nvps, page, metaData);
	}

	private List<Retailer> fetchRetailer(StringBuilder url, List<NameValuePair> nvps, int page, SearchMetaData metaData) throws NetworkException, AuthenticationException  {
		JSONObject result = execute(url.toString(), nvps);

		List<Retailer> retailers = new ArrayList<>();
		if (result != null) {
			boolean nodatareturned = result.isNull("rsr");
			try {
				if(!nodatareturned){
					JSONObject json_results = result.getJSONObject("rsr");
					//if the session is invalid return error code
					if (!json_results.isNull("ec") && json_results.getInt("ec") == 1000) {
						clearAuthToken();
						throw new AuthenticationException();
					}

					JSONArray stores_array = JSONHelper.JSONArrayFix(json_results, "srd");

					metaData.itemsPerPage = json_results.optInt("ipp", 0);
					metaData.totalNumberRowsAvailable = json_results.optInt("tm", 0);
					metaData.totalPages = json_results.optInt("tp", 0);

					for (int index = 0; index < stores_array.length(); index++) {
						JSONObject retail_row = stores_array.getJSONObject(index);
						retailers.add(new Retailer(retail_row));
					}
				}
			} catch (JSONException e) {
			} 
		}
		return retailers;
	}

	/**
	 * Fetch the details of a single retailer.
	 * @param xid           	: Programmed into the stored Retailer data for later lookup (or not provided if you are searching by latitude/longitude)
	 * @param sid			    : Programmed into the stored Retailer data for later lookup
	 * @return Retailer 		: detailed Retailer information
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public Retailer fetchRetailerDetail(final String xid, final String sid) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(RETAIL_DETAIL);

		List<NameValuePair> nvps = new ArrayList<>(3);
		nvps.add(new BasicNameValuePair("at", authToken));
		nvps.add(new BasicNameValuePair("xid", xid));
		nvps.add(new BasicNameValuePair("stid", sid));

		JSONObject result = execute(url.toString(), nvps);

		Retailer retailer = null;
		if (result != null && !result.isNull("rdr")) {
			try {
				JSONObject json_results = result.getJSONObject("rdr");
				//if the session is invalid return error code
				if (!json_results.isNull("ec") && json_results.getInt("ec") == 1000) {
					clearAuthToken();
					throw new AuthenticationException();
				}

				JSONObject retailDetail = json_results.getJSONObject("rd");
				retailer = new Retailer(retailDetail);

			} catch (JSONException e) {
			} 
		}
		return retailer;
	}


	/**
	 * Fetch the list of financial institutions (subsites).
	 * @param id : the ID passed to the server to select the list.
	 * @return Institutions
	 * @throws NetworkException
	 * @throws AuthenticationException
	 */
	public List<FinancialInstitution> fetchFI(final String id) throws NetworkException, AuthenticationException {

		StringBuilder url = new StringBuilder(restURL);
		url.append(FI_CHOICE);

		List<NameValuePair> nvps = new ArrayList<>(1);
		nvps.add(new BasicNameValuePair("id", id)); 

		JSONObject result = execute(url.toString(), nvps);

		List<FinancialInstitution> institutions = new ArrayList<>(1) ;

		if (result != null && !result.isNull("subsites")) {
			try {
				JSONObject json_results = result.getJSONObject("subsites");  

				JSONArray fis = json_results.getJSONArray("fi");
				institutions = new ArrayList<>(fis.length()) ;
				for (int index = 0; index < fis.length(); index++) {
					JSONObject obj = fis.getJSONObject(index);
					FinancialInstitution fi = new FinancialInstitution(obj);
					institutions.add(fi);
				}
			} catch (JSONException e) {
			} 
		}
		return institutions;
	}

	private List<NameValuePair> addLocation(List<NameValuePair> nvp, Location location) {
		if ( location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
			nvp.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nvp.add(new BasicNameValuePair("long", String.valueOf(location.getLongitude())));
		}
		return nvp;
	}

	private void resetIdleTimeOut() {
		if (idleTimeOut != 0) {
			setAuthToken(authToken, System.currentTimeMillis() + idleTimeOut);
			idleTimeOutHandler.removeMessages(1);
			Boolean temp = idleTimeOutHandler.sendEmptyMessageDelayed(1, idleTimeOut);

			Log.d(debugTAG,"resetIdleTime: " + temp + " cur/timer: " + System.currentTimeMillis()+"|"+(System.currentTimeMillis() + idleTimeOut));
		}
	}

	/**
	 * The user information is an interesting blend of user (first name, last name), credits available, and later on the earn section
	 * This happens automatically when a login token is applied, so it should be under a different section of this class
	 * 
	 * @return Meaningful result
	 * @throws NetworkException General network failure
	 * @throws AuthenticationException Did not respond properly to the authentication (likely an error was not caught along the way)
	 */
	protected int fetchUserInfo() throws NetworkException, AuthenticationException {

		int status = SUCCESS;

		StringBuilder url = new StringBuilder(restURL);
		url.append(USER_INFO);

		List<NameValuePair> nvps = new ArrayList<>(1);
		nvps.add(new BasicNameValuePair("at", authToken)); 

		JSONObject result = execute(url.toString(), nvps);

		if (result != null && !result.isNull("user")) {
			try {
				JSONObject json_user = result.getJSONObject("user");
				if (!json_user.isNull("ec") && json_user.getInt("ec") == 1000) {
					//if the session is invalid return auth error code
					clearAuthToken();
					throw new AuthenticationException();
				}				

				MobileRewards.currentUser.fromJSON(json_user);
				MobileRewards.saveCurrentUserIfAllowed();
			} catch (JSONException e) {
				return SERVER_ERROR;
			}
		}

		APIController.setPointsRefreshSuccess();
		return status;
	}

	/**
	 * URL shortener fetch
	 * @param url url that is too long
	 * @return A much shorter form of the provided url
	 */
	public String fetchShortUrl(final String url) {
		String shortUrl = null;

		if (url != null) {
			StringBuilder builder = new StringBuilder(restURL);
			builder.append(SHORT_URL);

			List<NameValuePair> nvps = new ArrayList<>(2);
			nvps.add(new BasicNameValuePair("at", authToken)); 	
			nvps.add(new BasicNameValuePair("url", url));

			try {
				JSONObject result = this.execute(builder.toString(), nvps);

				if (result != null && !result.isNull("sur")) {						
					JSONObject shortUrlPayload = result.getJSONObject("sur");
					//error code 1000 means the session is no longer valid
					if (!shortUrlPayload.isNull("ec") && shortUrlPayload.getInt("ec") == 1000) {
						//if the session is invalid return auth error code
						clearAuthToken();
						throw new AuthenticationException();						
					}

					//if we do have a shortened url then use it
					if (!shortUrlPayload.isNull("su")) {
						shortUrl = shortUrlPayload.getString("su");
					}
				}
			} catch (Exception e) {

			}
		}

		return shortUrl;
	}

	/**
	 * Returns whether there's an authentication token on memory
	 * @return true if an authentiation token exists
	 */
	public static boolean isAuthTokenValid() {
		if (authToken == null){ 
			return false;
		} 
		return true;
	}

	public static boolean isAuthTokenExpired() {
		if (System.currentTimeMillis() > authTokenExpiration) {
			return true;
		}
		return false;
	}

	public static String getScreenDensitySmall() {
		return screenDensitySmall;
	}

	public static void setScreenDensitySmall(String screenDensitySmall) {
		NetworkData.screenDensitySmall = screenDensitySmall;
	}

	public static String getScreenDensityLarge() {
		return screenDensityLarge;
	}

	public static void setScreenDensityLarge(String screenDensityLarge) {
		NetworkData.screenDensityLarge = screenDensityLarge;
	}

	public static final String VERSION_CHECK = "/m/a/ver";
	public static final String PRODUCT_SEARCH = "/m/m/s";
	public static final String PRODUCT_DETAIL = "/m/m/det";
	public static final String PRODUCT_IMAGES = "/m/m/img";
	public static final String PRODUCT_PRICE = "/m/m/price";
	public static final String PRODUCT_REVIEWS = "/m/m/revs";
	public static final String PRODUCT_BROWSE = "/m/m/b";
	public static final String PRODUCT_ATTRIBUTES = "/m/m/attrs";
	public static final String PRODUCT_FEATURES = "/m/m/ftr";
	public static final String PRODUCT_DESCRIPTION = "/m/m/desc";
	public static final String LOGIN = "/m/a/login"; 
	public static final String LOGIN_SSO = "/m/a/ml"; 
	public static final String LOGIN_CONDENSED_REGISTRATION = "/m/a/cr"; 
	public static final String LOGOUT = "/m/a/logout"; 
	public static final String REGISTRATION = "/m/a/act";
	public static final String USER_POINTS = "/m/a/upts";
	public static final String USER_INFO = "/m/a/user";
	public static final String USER_VALIDATE = "/m/a/valid";
	public static final String ORDER = "/m/o/order";
	public static final String ORDER_VALIDATE = "/m/o/vo";
	public static final String ORDER_ADDRESS_VALIDATE = "/m/o/va";
	public static final String STORE_AVAIL = "/m/m/asa";
	public static final String STORE_LOCATION_ZIP = "/m/s/l/zip";
	public static final String STORE_LOCATION_LAT = "/m/s/l/lat";
	public static final String FI_CHOICE = "/m/a/subsites";
	public static final String SHORT_URL = "/m/m/us";
	public static final String RETAIL_SEARCH_ZIP = "/m/ea/rs/zip";
	public static final String RETAIL_SEARCH_NEAR = "/m/ea/rs/near";
	public static final String RETAIL_DETAIL = "/m/ea/rd/detail";


	public enum DELIVERY_TYPE {
		ALL,
		INSTORE,
		ELECTRONIC
	}

	public static class FetchCategoriesOutPackage {
		public List<Category> categoryList;
		public List<Product> productList;
		public List<Integer> sortTypes;
		public long numResults = 0;
	}

	public static class SearchMetaData {
		public long totalPages;
		public long totalNumberRowsAvailable;
		public long itemsPerPage;
	}

	public static class LoginSSOParams {
		public String memberID;
	}

	/**
	 * Cleans up the connection manager to close up the http connection pool
	 */
	public void cleanup() {
		http.getConnectionManager().shutdown();
	}

	public static void setLatestActivityForIdleTimeout(Handler notifier) {
		idleTimeOutNotifier = notifier;
	}

	public static void setLoggedIn(boolean b) {
		loggedIn = b;
	}

	public String getRestURL() {
		return restURL;
	}

	public static final String VARIATIONS_JSON_TEST_PACKET = "{\"prd\":{\"av\":\"Usually ships within 5 business days\",\"ais\":true,\"ats\":true,\"ar\":4.099999904632568,\"br\":\"Motorola\",\"ec\":0,\"hac\":false,\"hat\":true,\"hf\":true,\"ho\":true,\"hpi\":true,\"hr\":true,\"hv\":false,\"iu\":\"https:\\/\\/images-ssl.bestbuy.com\\/BestBuy_US\\/images\\/products\\/1946\\/1946197_sc.jpg\",\"ispip\":30980,\"mn\":\"Motorola\",\"md\":\"MOTMZ604\",\"nm\":\"Motorola XOOM Tablet Wi-Fi - Dark Titanium\",\"pip\":31291,\"id\":723755000018,\"spd\":\"This tablet features built-in Wi-Fi for connecting to the Internet without wires. Capture high-definition video with the 5.0MP camera and enjoy video chatting with friends and family using the 2.0MP w...\",\"scat\":\"Computers\",\"sid\":200,\"isparent\":true,\"variations_meta\":[{\"name\":\"Denomination\",\"values\":[\"10\",\"25\",\"50\"]},{\"name\":\"Type\",\"values\":[\"eCert\",\"Physical\"]}],\"variation_matrix\":[{\"pid\":123091230,\"variations\":[{name:\"Denomination\",value:\"10\"},{name:\"Type\",value:\"eCert\"}],\"pip\":1010},{\"pid\":123243424,\"variations\":[{name:\"Denomination\",value:\"25\"},{name:\"Type\",value:\"eCert\"}],\"pip\":1011},{\"pid\":125423462,\"variations\":[{name:\"Denomination\",value:\"50\"},{name:\"Type\",value:\"Physical\"}],\"pip\":1012}]}}";
}
