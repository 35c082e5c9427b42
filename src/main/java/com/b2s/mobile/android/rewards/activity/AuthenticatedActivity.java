/*
 * Base for screens that need a signed-in session: on create and on each resume it checks
 * NetworkData's token and login state, asks for a re-login or finishes, and on resume with a valid
 * session starts network monitoring, location updates, the idle-timeout hook and APIController
 * checks, which onPause stops again. Network and version events arrive as messages on
 * networkNotificationHandler, which shows or hides a network-down overlay or the upgrade dialog.
 * It also supplies the shared options menu, view click handlers for navigation, the barcode scan
 * flow that returns through onActivityResult, and a message-of-the-day banner whose closed state
 * lives in a MOTDClosedObject. Analytics runnables are posted to a main-thread handler, and one
 * watched AsyncTask is cancelled in onDestroy.
 */
package com.b2s.mobile.android.rewards.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.APIController;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.util.LocalPreferences;
import com.google.zxing.integration.android.IntentIntegrator;

import java.text.NumberFormat;

@SuppressLint("UseValueOf")
public abstract class AuthenticatedActivity extends Activity {
	/**
	 * Item ids for the options menu; onPrepareOptionsMenu adds items under these ids and
	 * onOptionsItemSelected dispatches on them.
	 */
	private static final int MENU_MORE_INFO = 0;
	private static final int MENU_LOGOUT = 1;
	private static final int MENU_ACCOUNT = 2;
	private static final int MENU_SCAN = 3;
	private static final int MENU_SEARCH = 4;
	private static final int MENU_HOME = 5;
	private static final int MENU_BROWSE = 6;

	/**
	 * Id passed to showDialog; onCreateDialog builds the upgrade alert for it.
	 */
	private static final int DIALOG_UPGRADE = 1;
	private ProgressDialog networkWorkingDialog;

	/**
	 * Only the most recently registered task is tracked; registering another replaces the
	 * reference without cancelling the earlier task.
	 */
	private AsyncTask<?, ?, ?> singleTaskWatcher;

	/**
	 * Static, so shared by every instance in the process: -1 means not probed yet, 1 means a back
	 * camera was found, 0 means none. It is set once, by the first onCreate that is not finishing.
	 */
	private static int hasScanCamera = -1;
	/**
	 * The handler hides the overlay on an "up" message only while this is true; in this class it
	 * is set just before onNetworkDown inflates the frame, so onNetworkBackUp finds it.
	 */
	protected boolean showingNetworkError = false;
	private ProgressDialog logoutDialog;
	/**
	 * Inflated lazily by insertNetworkDownViews and stays null until the first network-down event.
	 */
	private ViewGroup networkDownFrame = null;
	/**
	 * Blocks a second cleanup task in this activity; set when CleanUpSDCard starts and reset from
	 * its result when it ends.
	 */
	private boolean cleanupCache = false;
	/**
	 * Records that queueAnalyticsFirst ran; saved in the instance-state bundle so
	 * queueAnalyticsOnlyAfterFirst still fires after the activity is recreated.
	 */
	private boolean analyticsFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			analyticsFirst = savedInstanceState.getBoolean("analyticsFirst");
		}

		// An invalid token while still logged in asks for re-authentication; the login start is
		// posted, so the next check can still finish this screen. With an invalid token and logged
		// in, both happen: login is requested and this activity finishes.
		if (NetworkData.isAuthTokenValid() == false && NetworkData.isLoggedIn() == true) {
			onAuthenitcationError(true);
		}
		if (NetworkData.isAuthTokenValid() == false || NetworkData.isLoggedIn() == false) {
			finish();
		}

		// The camera probe is skipped when this screen is already finishing or an earlier instance
		// has cached the result.
		if (isFinishing() == true || hasScanCamera != -1) {
			// Do nothing
		} else {
			if (hasBackFacingCamera()) {
				hasScanCamera = 1;
			} else {
				hasScanCamera = 0;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("analyticsFirst", analyticsFirst);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		loadTitleLogo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results with this request code are handled, and super is not called. RESULT_OK
		// treats the SCAN_RESULT extra as a product id, a cancel does nothing, and -9999 starts a
		// search.
		if (requestCode == 195543262) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");

				showItemDetail(contents);

			} else if (resultCode == RESULT_CANCELED) {

			} else if (resultCode == -9999) {
				// The search request is posted to run 400 ms later on the main thread instead of
				// being made during the result callback.
				Runnable searchPopUpWorkAroundFromClosingScanScreen = new Runnable() {
					public void run() {
						onSearchRequested();
					}
				};

				Handler handler = new Handler();
				handler.postDelayed(searchPopUpWorkAroundFromClosingScanScreen, 400);
			}
		}
	}

	protected void setLoadingText(int resourceId) {
		setLoadingText(this, resourceId);
	}

	/**
	 * Static so any activity can use it; it does nothing when the current layout has no
	 * loading_text view.
	 */
	public static void setLoadingText(Activity activity, int resourceId) {
		TextView loadingText = (TextView) activity.findViewById(R.id.loading_text);
		if (loadingText != null) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(resourceId);
		}
	}

	public void onTermsConditions(View v) {
		// The page view is queued before the config is asked for an intent; a null intent launches
		// nothing.
		queueAnalytics(Analytics.termsAndConditionsPageView());

		Intent intent = MobileRewards.globalApplicationConfig.getTermsAndConditionsIntent(this);
		if (intent != null) {
			startActivity(intent);
		}
	}

	public void onPrivacy(View v) {
		Intent intent = MobileRewards.globalApplicationConfig.getPrivacyIntent(this);
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Runs from onContentChanged, so after every setContentView; a missing logo view, or one that
	 * is not a RemoteImageView, is left alone.
	 */
	protected void loadTitleLogo() {
		View logoView = findViewById(R.id.title_logo);
		if (logoView instanceof RemoteImageView) {
			RemoteImageView iv = (RemoteImageView) logoView;
			iv.setURI(MobileRewards.getAppSettings().getImageURL());
			iv.loadImage();
		}
	}

	protected void onSoftwareUpgrade() {
		showDialog(DIALOG_UPGRADE);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The dialog is not cancelable, so the user must pick Download or Exit; any other id
			// falls through to return null.
			case DIALOG_UPGRADE: {
				Dialog result = null;
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("A new version is available and required to continue.").setCancelable(false)
				        .setPositiveButton("Download", new DialogInterface.OnClickListener() {
					        public void onClick(final DialogInterface dialog, final int id) {
						        onUpgrade();
					        }
				        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					        public void onClick(final DialogInterface dialog, final int id) {
						        onRefuseUpgrade();
					        }
				        });
				result = builder.create();
				return result;
			}

			default:
		}
		return null;
	}

	/**
	 * Exit drops the auth token and calls APIController.resetAPICheck before finishing this
	 * screen.
	 */
	protected void onRefuseUpgrade() {
		NetworkData.clearAuthToken();
		APIController.resetAPICheck();
		finish();
	}

	protected void onUpgrade() {
		// Opens the store details page for this app's own package through a market: URI, then
		// clears the token, so any authenticated screen resumed later finishes in its session
		// check.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
		startActivity(intent);
		NetworkData.clearAuthToken();
		finish();
	}

	private void insertNetworkDownViews() {
		// Adds the network_down layout to the content root only once; later calls reuse the same
		// frame.
		if (networkDownFrame == null) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			content.addView(vi.inflate(R.layout.network_down, null));
			networkDownFrame = (ViewGroup) findViewById(R.id.network_down_frame);
		}
	}

	protected void onNetworkDown() {
		insertNetworkDownViews();
		networkDownFrame.setVisibility(View.VISIBLE);
		// The empty click listener makes the overlay clickable, so it consumes taps and the views
		// beneath cannot be used while the network is down.
		networkDownFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
	}

	protected void onNetworkBackUp() {
		networkDownFrame.setVisibility(View.GONE);
	}

	/**
	 * check to see if we need to warn the user about a missing validated address or email address
	 * 
	 * @param thisScreen
	 * @param motdClosedObject
	 * @return
	 */
	private static boolean shouldDisplayProfileWarnings(MotdDisplayLocaiton thisScreen,
	        MOTDClosedObject motdClosedObject) {
		// Warnings show only on HOME, only with a current user lacking a valid address or email,
		// and only until the banner is closed; the closed flag is the same one the MOTD check
		// reads, so closing hides both.
		return MobileRewards.currentUser != null
		        && (MobileRewards.currentUser.isValidAddress() == false || MobileRewards.currentUser.isValidEmail() == false)
		        && motdClosedObject.hasBeenClosedByUser == false && thisScreen == MotdDisplayLocaiton.HOME;
	}

	/**
	 * Returns the proper profile warning message based on what information is missing
	 * 
	 * @param currentActivity
	 * @return
	 */
	private static String returnProperProfileWarningMessage(Activity currentActivity) {

		// Returns an empty string when there is no current user or both address and email are
		// valid.
		if (MobileRewards.currentUser != null) {

			// the user is missing BOTH a validated address and email address
			if (MobileRewards.currentUser.isValidAddress() == false
			        && MobileRewards.currentUser.isValidEmail() == false) {
				return currentActivity.getResources().getString(R.string.profile_error_email_address);
			}

			// the user is missing a validated address but has an email address
			else if (MobileRewards.currentUser.isValidAddress() == false) {
				return currentActivity.getResources().getString(R.string.profile_error_address);
			}

			// the user is missing an email address, but has an address
			else if (MobileRewards.currentUser.isValidEmail() == false) {
				return currentActivity.getResources().getString(R.string.profile_error_email);
			}

		}
		return "";

	}

	/**
	 * check to see if the system message of the day should be shown on this screen
	 * 
	 * @param thisScreen
	 * @param motdClosedObject
	 * @return
	 */
	private static boolean shouldDisplayMOTD(MotdDisplayLocaiton thisScreen, MOTDClosedObject motdClosedObject) {

		// first check to see if there is a MOTD to display
		boolean shouldDisplay = false;
		// URGENT falls through into LOGIN, so an urgent screen shows messages placed at "Urgent"
		// or "Log in". For example, with location "Log in" and screen URGENT, the first test gives
		// false and the second true; HOME only matches "Home".
		switch (thisScreen) {
			case URGENT:
				shouldDisplay = "Urgent".equals(MobileRewards.systemMessageLocation);
				// Do not break here, the login location is checked as well
			case LOGIN:
				shouldDisplay = shouldDisplay || "Log in".equals(MobileRewards.systemMessageLocation);
				break;
			case HOME:
				shouldDisplay = shouldDisplay || "Home".equals(MobileRewards.systemMessageLocation);
				break;
			default:
				// do nothing
		}
		// second check to see if the user has already dismissed the message on this screen
		return shouldDisplay && motdClosedObject.hasBeenClosedByUser == false;
	}

	/**
	 * Displays the MOTD notification on the screen
	 * 
	 */
	protected static void displayMOTD(final Activity activity, final MOTDClosedObject motdClosedObject,
	        MotdDisplayLocaiton motdDisplay) {

		// show the notification if there is a MOTD for this screen, or if the user is missing a validated address
		// or email address
		if (shouldDisplayMOTD(motdDisplay, motdClosedObject)
		        || shouldDisplayProfileWarnings(motdDisplay, motdClosedObject)) {
			// The banner is inflated once per activity; later calls reuse it and only refresh its
			// text. The close listener sets the shared flag, so both display checks return false
			// afterwards for every caller passing the same object.
			if (activity.findViewById(R.id.motd_container) == null) {
				ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
				LayoutInflater li = LayoutInflater.from(activity);
				li.inflate(R.layout.motd_alert, rootView);
				final View motdContainer = activity.findViewById(R.id.motd_container);
				final Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
				Button closeButton = (Button) activity.findViewById(R.id.close);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						motdContainer.setAnimation(slideUp);
						slideUp.start();
						motdContainer.setVisibility(View.GONE);
						motdClosedObject.hasBeenClosedByUser = true;
					}
				});
			}
			TextView motdText = (TextView) activity.findViewById(R.id.motd);
			String messageToShow = "";

			// show profile warnings first
			if (shouldDisplayProfileWarnings(motdDisplay, motdClosedObject)) {
				messageToShow = returnProperProfileWarningMessage(activity);
			}

			// then show MOTD after the contact info message
			if (shouldDisplayMOTD(motdDisplay, motdClosedObject)) {
				// The blank-line separator is added only when a profile warning is already in the
				// text, giving "warning\n\nsystem message".
				if (messageToShow.length() > 1) {
					messageToShow += "\n\n";
				}
				messageToShow += MobileRewards.systemMessage;
			}

			motdText.setText(messageToShow);

			View motdContainer = activity.findViewById(R.id.motd_container);
			// The slide-down animation replays each time the text is set while the banner is
			// visible.
			if (motdContainer.getVisibility() == View.VISIBLE) {
				final Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
				motdContainer.setAnimation(slideDown);
				slideDown.start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The watched task is cancelled before super tears the activity down.
		cleanupAsyncTask();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the onCreate session checks each time the screen returns. Network monitoring,
		// location updates, the idle-timeout hook and the due version and points checks start only
		// while the session is valid.
		if (isFinishing() == false) {
			if (NetworkData.isAuthTokenValid() == false && NetworkData.isLoggedIn() == true) {
				onAuthenitcationError(true);
			}
			if (NetworkData.isAuthTokenValid() == false || NetworkData.isLoggedIn() == false) {
				finish();
			}
			if (NetworkData.isAuthTokenValid() == true && NetworkData.isLoggedIn() == true) {
				// Returns whether the network is up now and registers the handler for later
				// changes; when it is down, the overlay is shown at once.
				Boolean isNetworkAvailable = MobileRewards.networkMonitor.monitorNetworkAvailable(networkNotificationHandler);
				if (!isNetworkAvailable) {
					showingNetworkError = true;
					onNetworkDown();
				}
				MobileRewards.enableLocationUpdates();
				NetworkData.setLatestActivityForIdleTimeout(mAuthenticateHandler);
				// Results come back through networkNotificationHandler, where a message with what
				// 400 opens the upgrade dialog.
				APIController.runAllNeededChecks(this, MobileRewards.versionCode, networkNotificationHandler, MobileRewards.currentUser);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the registration in onResume, so no network messages or location updates arrive
		// while this screen is in the background.
		MobileRewards.networkMonitor.stopMonitorNetwork(networkNotificationHandler);
		MobileRewards.disableLocationUpdates();
	}

	protected void configureActionBar(ActionBarType barConfig) {
		// attach the empty view to the featured list, if there is one
		View list = findViewById(R.id.featured_list);
		// Only links the featured list to the android empty view when the layout has a featured
		// list.
		if (list != null) {
			((ListView) list).setEmptyView(findViewById(android.R.id.empty));
		}
	}

	public void onCart(View v) {
		Intent intent = new Intent(this, Cart.class);
		// REORDER_TO_FRONT brings an existing Cart instance forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void onEarn(View v) {
		Intent intent = MobileRewards.globalApplicationConfig.getEarnIntent(this);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

	}

	/**
	 * Also handed to NetworkData as the idle-timeout hook. In a wrapped app it opens the wrapper
	 * idle intent and finishes; otherwise what 1 opens login in re-auth mode and any other value
	 * opens a plain login.
	 */
	private Handler mAuthenticateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (MobileRewards.isWrappedApplication) {
				startActivity(MobileRewards.wrapperIdleIntent);
				finish();
			} else {
				Boolean reAuth = false;
				if (msg.what == 1) {
					reAuth = true;
				}
				Intent intent = LoginRegistration.launchLogin(AuthenticatedActivity.this, reAuth);
				startActivity(intent);
			}
		}
	};

	protected void onAuthenitcationError() {
		onAuthenitcationError(true);
	}

	/**
	 * Re-auth requests go through the static LoginRegistration.recentlyReAuthenticated flag: once
	 * set here, later re-auth calls post nothing until other code clears it. A non-re-auth call
	 * always posts message 0.
	 */
	protected void onAuthenitcationError(Boolean reAuth) {
		if (reAuth) {
			if (!LoginRegistration.recentlyReAuthenticated) {
				LoginRegistration.recentlyReAuthenticated = true;
				mAuthenticateHandler.sendEmptyMessage(1);
			}
		} else {
			mAuthenticateHandler.sendEmptyMessage(0);
		}
	}

	protected enum ActionBarType {
		NORMAL, SECOND_LINE_SORT, SECOND_LINE_BROWSE, SECOND_LINE_CART
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu opens, with order values Home 0, Browse 1, Search 2, Account
		// 3, Scan 4, Logout 5. Earn screens always get literal-titled Search, Browse and Scan;
		// other screens omit Browse or Search on those screens themselves, and Home and Account
		// are hidden on their own screens.
		menu.clear();

		if (isEarnModule()) {
			MenuItem menuSearch = menu.add(0, MENU_SEARCH, 2, "Search Rewards");
			menuSearch.setIcon(R.drawable.menu_icon_search);

			MenuItem menuBrowse = menu.add(0, MENU_BROWSE, 1, "Browse Rewards");
			menuBrowse.setIcon(R.drawable.menu_icon_browse);

			MenuItem menuScan = menu.add(0, MENU_SCAN, 4, "Scan Rewards");
			menuScan.setIcon(R.drawable.menu_icon_scan);
		} else {
			if (!(this instanceof Browse)) {
				MenuItem menuBrowse = menu.add(0, MENU_BROWSE, 1, R.string.menu_browse);
				menuBrowse.setIcon(R.drawable.menu_icon_browse);
			}
			if (!(this instanceof Search)) {
				MenuItem menuSearch = menu.add(0, MENU_SEARCH, 2, R.string.menu_search);
				menuSearch.setIcon(R.drawable.menu_icon_search);
			}

			MenuItem menuScan = menu.add(0, MENU_SCAN, 4, R.string.menu_scan);
			menuScan.setIcon(R.drawable.menu_icon_scan);
		}
		if (!(this instanceof NewHome)) {
			MenuItem menuHome = menu.add(0, MENU_HOME, 0, R.string.menu_home);
			menuHome.setIcon(R.drawable.menu_icon_home);
		}
		if (!(this instanceof Account)) {
			MenuItem menuAccount = menu.add(0, MENU_ACCOUNT, 3, R.string.menu_account);
			menuAccount.setIcon(R.drawable.menu_icon_account);
		}
		MenuItem menuLogout = menu.add(0, MENU_LOGOUT, 5, R.string.menu_logout);
		menuLogout.setIcon(R.drawable.menu_icon_signout);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Logout uses the wrapper intent in a wrapped app; unknown ids return false so the
		// framework keeps handling them.
		switch (item.getItemId()) {
			case MENU_MORE_INFO:
				onMoreInfo(null);
				break;
			case MENU_LOGOUT:
				if (MobileRewards.isWrappedApplication) {
					onWrapperLogout(null);
				} else {
					onLogout(null);
				}
				break;
			case MENU_ACCOUNT:
				onAccount(null);
				break;
			case MENU_SCAN:
				onScan(null);
				break;
			case MENU_SEARCH:
				onSearchRequested();
				break;
			case MENU_HOME:
				onHome(null);
				break;
			case MENU_BROWSE:
				onBrowse(null);
				break;
			default:
				result = false;
		}
		return result;
	}

	protected void watchAsyncTask(final AsyncTask<?, ?, ?> task) {
		singleTaskWatcher = task;
	}

	protected boolean isAsyncTaskRunning() {
		// A PENDING task counts as running; only a missing or FINISHED task counts as idle.
		if (singleTaskWatcher == null || singleTaskWatcher.getStatus() == AsyncTask.Status.FINISHED) {
			return false;
		} else {
			return true;
		}
	}

	protected void cleanupAsyncTask() {
		if (singleTaskWatcher != null) {
			singleTaskWatcher.cancel(true);
			singleTaskWatcher = null;
		}
	}

	protected void showNetworkWorkingDialog() {
		// The indeterminate dialog is kept in a field so hideNetworkWorkingDialog can dismiss it;
		// hiding before any show does nothing.
		networkWorkingDialog = ProgressDialog.show(AuthenticatedActivity.this, "", "Connecting...", true);
	}

	protected void hideNetworkWorkingDialog() {
		if (networkWorkingDialog != null) {
			networkWorkingDialog.dismiss();
		}
	}

	public void onSearch(View v) {
		onSearchRequested();
	}

	public void onBrowse(View v) {
		Intent intent = Browse.launchBrowse(this, "browse");
		startActivity(intent);
	}

	public void onMoreInfo(View v) {
		Intent intent = new Intent(this, MoreInformation.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onHome(View v) {
		if (MobileRewards.isWrappedApplication) {
			startActivity(MobileRewards.wrapperHomeIntent);
			finish();
		} else {
			Intent intent = new Intent(this, NewHome.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	public void onAccount(View v) {
		Intent intent = new Intent(this, Account.class);
		startActivity(intent);
	}

	public void onLogout(View v) {
		Intent intent = LoginRegistration.getLogoutIntent(this);
		startActivity(intent);
	}

	public void onWrapperLogout(View v) {
		startActivity(MobileRewards.wrapperLogoutIntent);
	}

	public void onScan(View v) {
		// Scanning needs hasScanCamera to be 1; a value of 0, or -1 when the probe never ran,
		// shows the toast instead.
		if (hasScanCamera == 1) {

			IntentIntegrator.initiateScan(MobileRewards.globalApplicationConfig.getScanIntent(), this);
			queueAnalytics(Analytics.scanPageView());
		} else {
			Toast.makeText(this, "You are not able to scan bar codes because you do not have a rear facing camera.",
			        Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Every search request, whether from the menu, onSearch or a scan result, logs a search
		// page view first.
		queueAnalytics(Analytics.searchPageView());
		return super.onSearchRequested();
	}

	/**
	 * Subclasses return true to get the earn-style menu in onPrepareOptionsMenu.
	 */
	protected boolean isEarnModule() {
		return false;
	}

	protected void networkErrorNotice() {
		Toast toast = Toast
		        .makeText(
		                this,
		                "The network is not available at this time.  Please re-try your request at a later time.",
		                Toast.LENGTH_LONG);
		toast.show();
	}

	protected void serverErrorNotice() {
		Toast toast = Toast
		        .makeText(
		                this,
		                "There was a problem processing your request.  Please re-try your request at a later time or contact customer service.",
		                Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Created with the activity on the main thread, so queued analytics runnables run there after
	 * the current callback returns.
	 */
	private Handler analyticsHandler = new Handler();

	protected void queueAnalytics(Runnable runMe) {
		analyticsHandler.post(runMe);
	}

	protected void queueAnalyticsFirst(Runnable runMe) {
		// Sets the flag before queuing, so later queueAnalyticsOnlyAfterFirst calls on this
		// activity are sent.
		analyticsFirst = true;
		queueAnalytics(runMe);
	}

	protected void queueAnalyticsOnlyAfterFirst(Runnable runMe) {
		if (analyticsFirst) {
			queueAnalytics(runMe);
		}
	}

	public void onHelp(View v) {
		startActivity(MobileRewards.wrapperHelpIntent);
	}

	public void onContact(View v) {
		startActivity(MobileRewards.wrapperContactIntent);
	}

	public void onTravel(View v) {
		startActivity(MobileRewards.wrapperTravelIntent);
	}

	private void showItemDetail(String productId) {
		Intent intent = ItemDetail.launchItemDetail(this, productId, "scan");
		startActivity(intent);
	}

	/**
	 * Message codes: 1 means the network is back and only acts while the overlay is shown, 0 means
	 * it is down, 400 requests the upgrade dialog.
	 */
	public Handler networkNotificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && showingNetworkError) {
				showingNetworkError = false;
				onNetworkBackUp();
			}
			if (msg.what == 0) {
				showingNetworkError = true;
				onNetworkDown();
			}
			if (msg.what == 400) {
				onSoftwareUpgrade();
			}
		}
	};

	protected void cleanupSDCardIfScheduled() {
		long lastCleanupTime = LocalPreferences.getLongPref("LocalPreferences.LAST_SD_CLEANUP_TIME");
		// clean up at most once a day
		if ((lastCleanupTime + 86400000L) < System.currentTimeMillis()) {
			if (!cleanupCache) {
				cleanupCache = true;
				new CleanUpSDCard().execute();
				LocalPreferences.setPreference("LocalPreferences.LAST_SD_CLEANUP_TIME", System.currentTimeMillis());
			}
		}
	}

	/**
	 * doInBackground always returns false, so onPostExecute resets cleanupCache and a later run is
	 * gated only by the daily timestamp.
	 */
	private class CleanUpSDCard extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... param) {
			RemoteImageView.cleanupCacheFiles();
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			cleanupCache = result;
		}

	}

	protected void populateProductHeader(Product product) {
		// Values come from the selected sub-product and each view is optional. The price uses
		// locale grouping, so 12500 with points name "Points" shows as "12,500 Points" in a US
		// locale, and the name is parsed as HTML.
		NumberFormat nf = NumberFormat.getIntegerInstance();

		RemoteImageView riv = (RemoteImageView) findViewById(R.id.product_image);
		TextView name = (TextView) findViewById(R.id.product_name);
		TextView price = (TextView) findViewById(R.id.product_price);
		TextView shortDescription = (TextView) findViewById(R.id.product_detail_short_description);
		if (riv != null) {
			riv.setURI(product.getSelectedSubProduct().imageURL);
			riv.loadImage();
		}
		if (name != null) {
			name.setText(Html.fromHtml(product.getSelectedSubProduct().name));
		}
		if (price != null) {
			price.setText(nf.format(product.getSelectedSubProduct().price) + " "
			        + MobileRewards.getAppSettings().getProgramPointsName());
		}
		if (shortDescription != null) {
			shortDescription.setText(product.getSelectedSubProduct().description);
		}
	}

	protected void populateUtilityBar() {
		// Either view being present requires MobileRewards.currentUser to be set; the balance is
		// grouped with "%,d" in the default locale.
		TextView userGreeting = (TextView) findViewById(R.id.user_greeting);
		TextView userPoints = (TextView) findViewById(R.id.user_points);
		if (userGreeting != null) {
			userGreeting.setText(MobileRewards.currentUser.getNameDisplay());
		}
		if (userPoints != null) {
			userPoints.setText(String.format("%,d", MobileRewards.currentUser.getBalance()) + " "
			        + MobileRewards.getAppSettings().getProgramPointsName());
		}
	}

	/**
	 * Check to see if a camera is available for the camera passed
	 * 
	 * @param facing One of {@link Camera.CameraInfo#CAMERA_FACING_BACK} or {@link Camera.CameraInfo#CAMERA_FACING_FRONT}
	 * @return True if camera is available for that facing
	 */
	private static boolean checkCameraFacing(final int facing) {
		// Camera.getNumberOfCameras and CameraInfo exist only from API 9 (Gingerbread), so older
		// devices report no camera; the loop returns on the first camera with the requested
		// facing.
		if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if there is a back camera
	 * 
	 * @return true if there is
	 */
	public static boolean hasBackFacingCamera() {
		// 0 is the value of Camera.CameraInfo.CAMERA_FACING_BACK.
		return checkCameraFacing(0);
	}

	/**
	 * Check if there is a front camera
	 * 
	 * @return true if there is
	 */
	public static boolean hasFrontFacingCamera() {
		// 1 is the value of Camera.CameraInfo.CAMERA_FACING_FRONT.
		return checkCameraFacing(1);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Screens matched in shouldDisplayMOTD against the location strings "Urgent", "Log in" and
	 * "Home".
	 */
	enum MotdDisplayLocaiton {
		URGENT, LOGIN, HOME
	}

	/**
	 * simple class to pass System Message Of The Day closed state between activities
	 * 
	 */
	protected static class MOTDClosedObject {

		/**
		 * One mutable flag shared by reference: the close button listener sets it, and both
		 * display checks read it on every later displayMOTD call given the same object.
		 */
		boolean hasBeenClosedByUser = false;

	}
}
