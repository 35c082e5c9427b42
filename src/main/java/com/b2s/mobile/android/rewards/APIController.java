package com.b2s.mobile.android.rewards;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.util.Log;

/**
 *  Helper class to handle generic checks on an API.
 *  This class will check the last time the specified
 *  check was run and if the threshold has passed run
 *  it again.
 */
public final class APIController {
	// String constants
	private static final String DEBUG_LABLE_API_VERSION = "Checking API Version: ";  
	private static final String DEBUG_LABEL_NO_POINTS_REFRESH = "No points refresh needed.";
	private static final String DEBUG_LABEL_NO_API_CHECK_NEEDED = "No API Check needed.";
	private static final String DEBUG_LABEL_REFRESH = "Refreshing points.";
	private static final String TAG = APIController.class.toString();
	
	// Constants to define our response from queueing a message
	public static final int NETWORK_ERROR = -1;		
	public static final int VERSION_OK = 100;		
	public static final int VERSION_UPGRADE = 400;	
	
	// This constant is used in determining the APK download location in the play store
	public static final String MARKET_URI = "market://details?id=";
	
	// Check times
	public static long lastPointsRefresh = System.currentTimeMillis();
	/**
	 * The version check starts at zero so the first checkAPI call always runs. The points
	 * timestamp starts at class load, so the first refresh waits a full interval.
	 */
	public static long lastAPICheck = 0;
	public static long lastAuthCheck = 0;
	
	/**
	 * Run all necessary checks whose interval has passed.
	 */
	public static void runAllNeededChecks(Context context, int currentVersion, Handler handler, User currentUser) {		
		// Both checks only queue AsyncTasks and return at once. Their network calls finish later,
		// in no fixed order.
		checkAPI(context, currentVersion, handler);
		checkPoints(context, currentUser, handler);
	}

	/**
	 * Check to see what version the API wants us to run.
	 */
	public static void checkAPI(Context context, int currentVersion, Handler handler) {		
		// Runs only after the interval has passed since the last successful check: 60 * 60000 ms,
		// one hour. Resetting lastAPICheck to 0 makes the next call run.
		if( (lastAPICheck + MobileRewards.API_CHECK_INTERVAL) < System.currentTimeMillis()) {			
			Log.d(TAG, DEBUG_LABLE_API_VERSION, currentVersion);
			
			// An AsyncTask instance can execute only once, so each check builds a new task and
			// parameter holder.
			FetchFromNetworkVerionCheck lv_FFN = new FetchFromNetworkVerionCheck();
			VersionCheckParams lv_Params = new VersionCheckParams();
			lv_Params.currentVersion = currentVersion;
			lv_Params.handler = handler;
			lv_FFN.execute(lv_Params);
		} else {
			Log.d(TAG, DEBUG_LABEL_NO_API_CHECK_NEEDED);
		}
	}
	
	/**
	 * Refresh the user's points. Try to do this only once per
	 * hour.
	 */
	private static void checkPoints(Context context, User currentUser, Handler handler) {		
		// This method does not advance the timestamp. Only setPointsRefreshSuccess does, so until
		// it is called, every call past the interval queues another refresh.
		if( (lastPointsRefresh + MobileRewards.POINTS_REFRESH_INTERVAL) < System.currentTimeMillis()) {			
			Log.d(TAG, DEBUG_LABEL_REFRESH);
			
			FetchFromNetworkRefreshPoints helper = new FetchFromNetworkRefreshPoints();
			helper.execute();
		} else {
			Log.d(TAG, DEBUG_LABEL_NO_POINTS_REFRESH);
		}
	}
	
	
	/**
	 * Reset the points check.
	 */
	public static void resetPointsCheck() {
		// 0 plus the interval is always in the past, so the next checkPoints call refreshes
		// immediately.
		lastPointsRefresh = 0;
	}

	/**
	 * Reset the api check.
	 */
	public static void resetAPICheck() {
		lastAPICheck = 0;
	}
	
	/**
	 * Reset the auth check.
	 */
	public static void resetAuthCheck() {
		lastAuthCheck = 0;
	}
	

	/**
	 * Mark the points as recently updated.
	 */
	public static void setPointsRefreshSuccess() {
		lastPointsRefresh = System.currentTimeMillis();
	}

	/**
	 * An AsyncTask to get recent points from the web.
	 */
	private static class FetchFromNetworkRefreshPoints extends AsyncTask<Void, Void, Integer> {			
		// Good
		private static final int PASS   = 1;
		// Something didn't work
		private static final int FAIL   = 0;
		// Network failure
		private static final int FORCE_CLOSE = NETWORK_ERROR;
			
		@Override
		protected Integer doInBackground(Void... values) {
			// Starts as the network-error value. It becomes PASS only if the fetch returns without
			// throwing. An authentication failure maps to FAIL (0).
			Integer result = FORCE_CLOSE;
			try {
				MobileRewards.data.fetchUserPoints(MobileRewards.currentUser);			
				result = PASS;
			} catch (NetworkException nex) {
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					nex.printStackTrace();
				}				
				result = FORCE_CLOSE;
			} catch (AuthenticationException aex) {				
				result = FAIL;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		}
	}
	
	/**
	 * An AsyncTask to check the API version against the web.
	 */
	private static class FetchFromNetworkVerionCheck extends AsyncTask<VersionCheckParams, Void, VersionCheckResult> {			
		// The version check reached the server
		private static final int RESULT_OK = 1;
		
		@Override
		protected VersionCheckResult doInBackground(VersionCheckParams... values) {
			// Defaults describe a failed check, so any exception path reports NETWORK_ERROR with
			// versionOk false.
			Boolean versionOk = false;
			int result = NETWORK_ERROR;
			VersionCheckResult lv_Return = new VersionCheckResult();
			try {
				versionOk = MobileRewards.data.fetchVersionCheck(values[0].currentVersion);			
				result = RESULT_OK;
			} catch (NetworkException nex) {
				if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
					nex.printStackTrace();
				}			
				versionOk = false;
				result = NETWORK_ERROR;
			} catch (AuthenticationException aex) {				
				versionOk = false;
				result = NETWORK_ERROR;
			}
			lv_Return.versionOk = versionOk;
			lv_Return.status = result;
			lv_Return.handler = values[0].handler;
			return lv_Return;
		}
		
		@Override
		protected void onPostExecute(VersionCheckResult result) {
			// lastAPICheck advances only when the server answered, so a failed check is retried on
			// the next call.
			if (result.status == RESULT_OK) {
				lastAPICheck = System.currentTimeMillis();
				
				// Determine if app upgrade is in order
				if (result.versionOk == true) {					
					// onPostExecute runs on the UI thread. The handler receives VERSION_OK (100)
					// or VERSION_UPGRADE (400).
					result.handler.sendEmptyMessage(VERSION_OK);
				} else {
					result.handler.sendEmptyMessage(VERSION_UPGRADE);
				}
				
				
			} else {
				// Report the network failure without recording a completed check.
				result.handler.sendEmptyMessage(NETWORK_ERROR);
			}
		}
	}

	/**
	 * The parameter holder for the AsyncTask above.
	 */
	private static class VersionCheckParams {
		int currentVersion = 0;
		Handler handler = null;
	}
	
	/**
	 * The result holder for the AsyncTask above.
	 */
	private static class VersionCheckResult {
		/**
		 * Defaults match the failure outcome used by doInBackground.
		 */
		Boolean versionOk = false;
		int status = NETWORK_ERROR;
		Handler handler = null;
	}
	
}
