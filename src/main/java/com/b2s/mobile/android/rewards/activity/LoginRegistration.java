/*
 * Drives the app's entry flow: an API version check, the EULA, device registration with a code, an
 * auth-token check, then a credential login, plus logout and re-authentication. Each step runs its
 * network call in an AsyncTask whose onPostExecute writes the outcome into the shared
 * MobileRewards login-screen Bundle and calls processScreen(ScreenState). That method stores the
 * state in MobileRewards and sends a local PING broadcast; the receiver reloads the stored state,
 * and processScreen() dispatches it to the matching process* handler. Because state and parameters
 * live in MobileRewards rather than in this instance, a recreated activity resumes the last stored
 * state from onCreate. A successful login or token check resets the state to START and moves to
 * the home screen or a stored PendingIntent.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.model.FinancialInstitution;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.rewards.network.NetworkException;
import com.b2s.mobile.android.rewards.network.ServiceUnavailableException;
import com.b2s.mobile.android.util.EULA;
import com.b2s.mobile.android.util.LocalPreferences;
import com.b2s.mobile.android.util.Log;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Login Registration handles launching the app, confirming security and associating the device with a user
 * 
 */
public final class LoginRegistration extends Activity implements EULA.EULAAgreed {
	private static final String TAG = "MobileRewards";
	/**
	 * String.valueOf on a Class yields its toString, "class " plus the full name, so every action
	 * and key built this way is specific to this activity.
	 */
	private static final String INTENT_LAUNCH_FROM_WRAPPER = String.valueOf(LoginRegistration.class) + ".WRAPPER";
	private static final String PARAM_SAML = "SAML";
	private static final String PARAM_MEMBER_ID = "memberID";
	
    private static final String INTENT_NOTIFY_LOGOUT_COMPLETE = String.valueOf(LoginRegistration.class) + ".LOGOUT_COMPLETE";
    private static final String INTENT_NOTIFY_NETWORK_COMPLETE_LOGIN_WRAPPER = String.valueOf(LoginRegistration.class) + ".NETWORK_COMPLETE_LOGIN_WRAPPER";
    
    private static final String INTENT_NOTIFY_CONDENSED_REGISTRATION_RESULTS = String.valueOf(LoginRegistration.class) + ".CONDENSED_REGISTRATION_RESULT";
    private static final String INTENT_NOTIFY_NETWORK_COMPLETE_LOGIN = String.valueOf(LoginRegistration.class) + ".NETWORK_COMPLETE_LOGIN";
    private static final String INTENT_NOTIFY_NETWORK_COMPLETE_AUTH_TOKEN_CHECK = String.valueOf(LoginRegistration.class) + ".NETWORK_COMPLETE_AUTH_TOKEN_CHECK";
    private static final String INTENT_NOTIFY_NETWORK_COMPLETE_REGISTER = String.valueOf(LoginRegistration.class) + ".NETWORK_COMPLETE_REGISTER";
    private static final String INTENT_NOTIFY_NETWORK_COMPLETE_VERSION_CHECK = String.valueOf(LoginRegistration.class) + ".NETWORK_COMPLETE_VERSION_CHECK";
    private static final String INTENT_NOTIFY_NETWORK_PROGRESS = String.valueOf(LoginRegistration.class) + ".NETWORK_PROGRESS";
    private static final String INTENT_NOTIFY_CONDENSED_REGISTRATION = String.valueOf(LoginRegistration.class) + ".CONDENSED_REGISTRATION";
    private static final String INTENT_NOTIFY_LOGOUT_PROGRESS = String.valueOf(LoginRegistration.class) + ".LOGOUT_PROGRESS";   
    private static final String INTENT_NOTIFY_LOGOUT = String.valueOf(LoginRegistration.class) + ".LOGOUT";   

    private static final String INTENT_LOCAL_RECEIVER_PING = String.valueOf(LoginRegistration.class) + ".PING";

    /**
     * These extra and Bundle keys append their suffix with no separator, so the reauth key ends in
     * "LoginRegistrationreauth".
     */
    private static final String PARAM_REAUTH = String.valueOf(LoginRegistration.class) + "reauth";
    private static final String PARAM_VERSION_STATUS = String.valueOf(LoginRegistration.class) + "version_status";
    private static final String PARAM_VERSION_OK = String.valueOf(LoginRegistration.class) + "versionOk";   
    private static final String PARAM_REGISTER_RESULT = String.valueOf(LoginRegistration.class) + "result";    
    private static final String PARAM_REGISTER_PROGRESS_TEXT = String.valueOf(LoginRegistration.class) + "progressText";
    

    /**
     * Static, so it is shared by every instance in the process; a successful credential login sets
     * it back to false.
     */
    public static boolean recentlyReAuthenticated = false; 
    private static final String PARAM_CONDENSED_REGISTRATION_RESULT = "crResult";    
    /**
     * Held in a static field rather than in the launch intent, so it survives only while the
     * process lives; launchLoginFromNotification sets it and launchPendingIntent clears it after
     * use.
     */
    private static PendingIntent pendingIntent = null;
    private static final String PARAM_PENDING_INTENT = "pending";

    //Login Layout Variables
    private EditText userName;
    private EditText password;
    
    private Button loginButton;

    /**
     * Fetched once in onCreate and used by the login button listener to hide the keyboard before
     * onLogin runs.
     */
    private InputMethodManager imm = null;
	/**
	 * Holds the last dialog built by the show* methods; those methods check it to avoid stacking a
	 * second dialog, and onDestroy dismisses it.
	 */
	private Dialog visibleDialog = null;
	/**
	 * Main-thread handler that runs the Runnables returned by the Analytics helpers.
	 */
	private Handler analyticsHandler = new Handler();
	
    /** Keeps track of which FI is selected, null means no particular FI is currently selected */
	private String selectedFI = null;
	/**
	 * Passed to displayMOTD each time the login form is built.
	 */
	private AuthenticatedActivity.MOTDClosedObject motdClosedObject = new AuthenticatedActivity.MOTDClosedObject();

	/**
	 * Serializable so the value can be stored outside this instance. States that processScreen()
	 * has no case for, such as LOGIN or EULA, do nothing when dispatched.
	 */
	public enum ScreenState implements Serializable {
		START, VERSION_CHECK_NETWORK, VERSION_CHECK_COMPLETE, AUTH_TOKEN_CHECK_NETWORK, AUTH_TOKEN_CHECK_NETWORK_COMPLETE, REGISTER, REGISTER_NETWORK, REGISTER_COMPLETE,LOGIN, LOGIN_NETWORK, LOGIN_NETWORK_COMPLETE, LOGIN_SUCCESS, LOGIN_INVALID, EULA, REAUTHENTICATION_MESSAGE, INVALID_NETOWRK,INVALID_SERVICE, GENERIC_SPINNER, LOGOUT_NETWORK, LOGOUT_COMPLETE;
	};
    /**
     * Local copy of the state; saveScreenState and loadScreenState keep it in step with the copy
     * in MobileRewards, which is the one that counts.
     */
    private ScreenState screenState = ScreenState.START;
    
    /**
     * The PING broadcast carries no data: the receiver rereads the state stored in MobileRewards,
     * so whichever state was saved last is the one processed.
     */
    private BroadcastReceiver screenUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ScreenState old = screenState;
			loadScreenState();
			Log.d(TAG, "Login onReceive: About to Process: " + screenState + " (old: " + old + ")");
			processScreen();
		}	
    };
    
    /**
     * Input to the version-check task; currentVersion is set from MobileRewards.versionCode before
     * execute.
     */
    private class VersionCheckParams{
		int currentVersion;
		public VersionCheckParams() {
			this.currentVersion = 0;
		}
    }
    /**
     * Resets idle-timeout tracking, picks the wrapped or normal layout, then resumes whatever
     * state MobileRewards holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        NetworkData.setLatestActivityForIdleTimeout(null);
        //Pick the layout based on the wrapped app's configuration
		if(MobileRewards.isWrappedApplication) {
			setContentView(R.layout.wrapped_home);
		}else {
			setContentView(R.layout.login);
		}
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        Analytics.loginPageView();
        
        // Loads the shared state before anything else, so a recreated activity sees the state the
        // previous instance left, such as GENERIC_SPINNER in the middle of a network call.
        loadScreenState();
		Log.d(TAG, "Login onCreate: loaded state: " + screenState);
    	// The receiver must be registered before handleIntent, since handleIntent may call
    	// processScreen(ScreenState), whose ping would otherwise go unheard.
    	LocalBroadcastManager.getInstance(this).registerReceiver(screenUpdateReceiver, new IntentFilter(INTENT_LOCAL_RECEIVER_PING));
		handleIntent(this.getIntent());
    }

    /**
     * Saves START without broadcasting, so the next launch begins a fresh version check instead of
     * resuming a half-finished step.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	screenState = ScreenState.START;
    	saveScreenState();
    }
    
    /**
     * Handler.post takes a Runnable, so loginPageView returns one; posting it defers the page-view
     * call until creation has finished.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	analyticsHandler.post(Analytics.loginPageView());
    }
    
	/**
	 * Builds a launch intent carrying a SAML packet under PARAM_SAML with the wrapper action; the
	 * no-animation flag suppresses the activity transition.
	 */
	public static Intent launchFromWrapper(Activity callingActivity, String samlPacket){
		Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
		newIntent.setAction(LoginRegistration.INTENT_LAUNCH_FROM_WRAPPER);
		newIntent.putExtra(LoginRegistration.PARAM_SAML, samlPacket);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return newIntent;		
    }
    
    /**
     * With reauth true, handleIntent shows the re-authentication dialog instead of resuming the
     * stored state.
     */
    public static Intent launchLogin(Activity callingActivity, boolean reauth){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.putExtra(PARAM_REAUTH, reauth);
    	return newIntent;
    }
    
    /**
     * The PendingIntent is kept in the static field, not in the returned intent, so after a
     * successful login processLoginResult resumes it instead of launching home.
     */
    public static Intent launchLoginFromNotification(Activity callingActivity, PendingIntent pending){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.putExtra(PARAM_PENDING_INTENT, false);
    	pendingIntent = pending;
    	return newIntent;
    }
    
    /**
     * handleIntent recognises this action and starts the logout flow.
     */
    public static Intent getLogoutIntent(Activity callingActivity){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_LOGOUT);
    	return newIntent;
    }
    
	/**
	 * These builders each target this activity with a completion action and put the outcome in
	 * extras; the login, register and auth-check variants share the PARAM_REGISTER_RESULT key.
	 */
	private static Intent notifyHomeLoginNetworkResultWrapper(Activity callingActivity, Integer result, String memberID){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_COMPLETE_LOGIN_WRAPPER);
    	newIntent.putExtra(PARAM_REGISTER_RESULT, result);
    	newIntent.putExtra(PARAM_MEMBER_ID, memberID);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	return newIntent;
    }
    
    private static Intent notifyHomeVersionCheckNetworkResult(Activity callingActivity, VersionCheckResult result){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_COMPLETE_VERSION_CHECK);
    	newIntent.putExtra(PARAM_VERSION_STATUS, result.status);
    	newIntent.putExtra(PARAM_VERSION_OK, result.versionOk);
    	return newIntent;
    }
    
    private static Intent notifyHomeRegisterNetworkResult(Activity callingActivity, Integer result){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_COMPLETE_REGISTER);
    	newIntent.putExtra(PARAM_REGISTER_RESULT, result);
    	return newIntent;
    }
    private static Intent notifyHomeAuthCheckNetworkResult(Activity callingActivity, Integer result){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_COMPLETE_AUTH_TOKEN_CHECK);
    	newIntent.putExtra(PARAM_REGISTER_RESULT, result);
    	return newIntent;
    }
    
    private static Intent notifyHomeLoginNetworkResult(Activity callingActivity, Integer result){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_COMPLETE_LOGIN);
    	newIntent.putExtra(PARAM_REGISTER_RESULT, result);
    	return newIntent;
    }
    /**
     * Carries a string resource id for the spinner text under PARAM_REGISTER_PROGRESS_TEXT.
     */
    private static Intent getProgressBarIntent(Activity callingActivity, int message){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_NETWORK_PROGRESS);  
    	newIntent.putExtra(PARAM_REGISTER_PROGRESS_TEXT, message);
    	return newIntent;
    }
    private static Intent getLogoutCompleteIntent(Activity callingActivity){
    	Intent newIntent = new Intent(callingActivity, LoginRegistration.class);
    	newIntent.setAction(INTENT_NOTIFY_LOGOUT_COMPLETE);   
    	return newIntent;
    }
    
    /**
     * The single way to change state: the value is saved to MobileRewards, then the ping makes the
     * receiver call processScreen(). LocalBroadcastManager.sendBroadcast delivers asynchronously
     * on the main looper, so the handler runs after the caller returns. Example: login fails with
     * 0, onPostExecute stores 0 and calls this with LOGIN_NETWORK_COMPLETE; the receiver reloads
     * it and processLoginResult(0) shows the form and error dialog.
     */
    private void processScreen(ScreenState screenState) {
    	this.screenState = screenState;
		saveScreenState();
		Intent intent = new Intent(INTENT_LOCAL_RECEIVER_PING); 
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
	/**
	 * Reads the result for the current state from the MobileRewards login-screen Bundle; because
	 * several states share PARAM_REGISTER_RESULT, the state alone tells which outcome the stored
	 * number belongs to.
	 */
	private void processScreen() {
		Log.d(TAG, "Login processScreen: About to Process: " + screenState);
		switch(screenState) {
			case START:
				setContentView(R.layout.login);
				// checkAPIVersion switches the state to GENERIC_SPINNER at once, so START is only
				// passed through; the version task later moves it to VERSION_CHECK_COMPLETE.
				checkAPIVersion(MobileRewards.versionCode);
			break;
			case VERSION_CHECK_COMPLETE:{
				setContentView(R.layout.login);
				// Written by FetchFromNetworkVerionCheck.onPostExecute just before it moved to
				// this state.
				int versionStatus = MobileRewards.getLoginScreenParams().getInt(PARAM_VERSION_STATUS);
				Boolean versionOk = MobileRewards.getLoginScreenParams().getBoolean(PARAM_VERSION_OK);
				processVersionCheckResults(versionStatus, versionOk);
				break;
			}
			case AUTH_TOKEN_CHECK_NETWORK_COMPLETE:			
				int status = MobileRewards.getLoginScreenParams().getInt(PARAM_REGISTER_RESULT);	
				processAuthCheck(status);
			break;
			case REGISTER_COMPLETE:
				int regStatus = MobileRewards.getLoginScreenParams().getInt(PARAM_REGISTER_RESULT);	
				processRegistrationResult(regStatus);
			break;
			case LOGIN_NETWORK_COMPLETE:
				int logStatus = MobileRewards.getLoginScreenParams().getInt(PARAM_REGISTER_RESULT);	
				processLoginResult(logStatus);
				break;
			case REAUTHENTICATION_MESSAGE:
				showReauthenticationDialog();
				// The logged-in flag is cleared while the dialog is up; the dialog's OK button
				// moves the flow back to START.
				NetworkData.setLoggedIn(false);
			break;
			case LOGOUT_NETWORK:
				// setLoginProgressBar saves GENERIC_SPINNER before the logout task starts, so if
				// the activity is recreated mid-logout it shows the spinner rather than starting a
				// second logout.
				setLoginProgressBar(R.string.logging_out);
				onLogout();
			break;
			case LOGOUT_COMPLETE:
				onLogoutCompleted();
			break;
			case GENERIC_SPINNER:
				// The text resource id is stored by setLoginProgressBar; the layout must contain
				// login_frame and login_progress for the visibility swap.
				int progressTextResource = MobileRewards.getLoginScreenParams().getInt(PARAM_REGISTER_PROGRESS_TEXT);
				AuthenticatedActivity.setLoadingText(this, progressTextResource);
				setLoginProgressBarVisibility(true);
				break;				
		}
	}
	
	/**
	 * Logout requests win over reauth requests; any other intent just resumes the stored state.
	 */
	public void handleIntent(Intent intent){
		String action = intent.getAction();
			//Process logout request
			if(INTENT_NOTIFY_LOGOUT.equals(action)){
				// Replaces the current intent with a plain launcher intent so a later rereading of
				// getIntent does not repeat the logout.
				Intent thisIntent = new Intent(this, LoginRegistration.class);
		    	thisIntent.setAction(Intent.ACTION_MAIN);
		    	thisIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    	this.setIntent(thisIntent);
				processScreen(ScreenState.LOGOUT_NETWORK);
			//Process standard intent
			}else if(intent.getBooleanExtra(PARAM_REAUTH, false)){
				processScreen(ScreenState.REAUTHENTICATION_MESSAGE);
			}else{
				// Reloads in case another instance changed the shared state since onCreate.
				loadScreenState();
				processScreen();
			}
	}
        
    /**
     * The dialog is dismissed first so its window is not left attached to a dead activity; any
     * exception from dismiss is swallowed so the receiver is still unregistered.
     */
    @Override
    protected void onDestroy() {
		try {
			if (visibleDialog != null) 
				visibleDialog.dismiss();
		} catch (Exception ignored) { }
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(screenUpdateReceiver);
    	super.onDestroy();
    }
    
    /**
     * setIntent is needed so later getIntent calls, such as in the reauth dialog's OK handler, see
     * the newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.setIntent(intent);
    	handleIntent(intent);
    }
    
    /**
     * Callback from EULA.EULAAgreed; it records acceptance and continues the same way
     * afterVersionCheck does when no EULA is shown.
     */
    @Override
    public void onEULAAgreed() {
    	analyticsHandler.post(Analytics.eulaAccepted());
    	afterVerifiedEULA();  	
    }
    
    /**
     * Does nothing when the config returns no intent.
     */
    public void onForgotInfo(View v) {
    	Intent forgotInfoIntent = MobileRewards.globalApplicationConfig.getForgotInfoIntent();
    	if(forgotInfoIntent != null){
    		startActivity(forgotInfoIntent);
    		analyticsHandler.post(Analytics.forgotPasswordPageView());
    	}
    }

    public void onRegisterUser(View v) {
    	 Intent registerUserIntent = MobileRewards.globalApplicationConfig.getRegisterUserIntent();
    	 if(registerUserIntent != null){
    		 startActivity(registerUserIntent);
    	 }
    }

    
    @Override
    public void onAttachedToWindow() {
      super.onAttachedToWindow();
      // Use a 32-bit window format to prevent banding artifacts
      // in color maps and gradients.
      getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_UPGRADE = 100;
	private static final int DIALOG_LOGIN_ERROR = 200;
	private static final int DIALOG_REAUTH_ERROR = 300;
	private static final int DIALOG_EMAILS_NOT_MATCH = 400;
	private static final int DIALOG_EMAIL_NOT_VALID = 500;
	
	private static final int MENU_TEST_ONE = Menu.FIRST + 11;	
	private static final int MENU_TEST_TWO = Menu.FIRST + 12;
	private static final int MENU_CONFIG	= Menu.FIRST + 13;
	
	/**
	 * Adds just the config item; selecting it opens the Config activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONFIG, 0, R.string.menu_config);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CONFIG) {
			startActivity(new Intent(this, Config.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Builds managed dialogs by id; unknown ids give null. The upgrade and reauth dialogs are not
     * cancelable, so the user must press a button to continue.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	switch(id) {
    		case DIALOG_UPGRADE:
    			builder = builder.setMessage(getString(R.string.new_version_message)).setCancelable(false);
    			builder = builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					onUpgrade();
    				}
    			});
    			builder = builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					onRefuseUpgrade();
    				}
    			});
    			dialog = builder.create();
    			break;
    			
    		case DIALOG_LOGIN_ERROR:
    			builder = builder.setTitle(getString(R.string.login_error));
    			dialog = 
    				builder.setMessage(getString(R.string.login_invalid))
    				.setPositiveButton(android.R.string.ok, null).create();
    			break;
    		case DIALOG_REAUTH_ERROR:
    			builder = builder.setTitle(R.string.reauth_error_title);
    			builder = builder.setMessage(R.string.reauth_error_body);			
    			builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// Clears the reauth flag in the shared params and restarts the flow from
    					// START.
    					MobileRewards.getLoginScreenParams().putBoolean(PARAM_REAUTH, false);
    					processScreen(ScreenState.START);
    				}
    			});
    			builder.setCancelable(false);
    			dialog = builder.create();
    			break;
    		case DIALOG_EMAILS_NOT_MATCH:
    			builder = builder.setTitle("Email");
    			dialog =
    				builder.setMessage(getString(R.string.email_address_not_match))
    				.setPositiveButton(android.R.string.ok, null).create();  
    			break;
    		case DIALOG_EMAIL_NOT_VALID:
    			builder = builder.setTitle("Email");
    			dialog =
    				builder.setMessage(getString(R.string.email_address_not_valid))
    				.setPositiveButton(android.R.string.ok, null).create();  
    			break;
    		default:
    			dialog = null;
    			break;
    	}
    	
    	return dialog;
    }
    
    /**
     * Returning false without calling super stops the search key from opening a search UI on this
     * screen.
     */
    @Override
    public boolean onSearchRequested() {
    	return false;
    }
    
    /**
     * Runs after every setContentView, so the formatted copy and client logo are refilled
     * whichever layout (login, registration or wrapped) was just loaded.
     */
    @Override
    public void onContentChanged() {
    	super.onContentChanged();

    	// If the login_copy_one component is on the screen then fill it
    	// with the formatted login text
    	TextView textView = (TextView)findViewById(R.id.login_copy_one);
    	if (textView != null) {
    		String stringToFormat = getResources().getString(R.string.login_one);
    		textView.setText(Html.fromHtml(stringToFormat));
    	}
    	
			// Put the logo in place
			View logoView = findViewById(R.id.registered_client_logo);
			// instanceof also fails for null, so layouts without the logo view are skipped; the
			// image loads only when app settings and an image URL exist.
			if (logoView instanceof RemoteImageView) {
				RemoteImageView iv = (RemoteImageView) logoView;

				ApplicationSettings appSettings = MobileRewards.getAppSettings();

				if (appSettings != null) {
					String imageURL = appSettings.getImageURL();
					if (imageURL != null) {
						iv.setURI(imageURL);
						iv.loadImage();
					}
				}
			}
		}
    
	/**
	 * Writes the local state to MobileRewards, where other instances and the receiver read it.
	 */
	private void saveScreenState() {
		MobileRewards.setLoginScreenState(screenState);
	}
	
	private void loadScreenState() {
		screenState = MobileRewards.getLoginScreenState();
	}
	
	/**
	 * Defaults to status -1 and versionOk false; the version task overwrites both.
	 */
	private class VersionCheckResult{
		Boolean versionOk;
		int status;
		public VersionCheckResult() {
			this.versionOk = false;
			this.status = -1;
		}
	}
	
    /**
     * The task reports back through processResultLogout.
     */
    private void onLogout(){
		FetchFromNetworkLogout ffnl = new FetchFromNetworkLogout();
		ffnl.execute();
		Analytics.navigateLogout();
    }
    
    /**
     * The cart and user are saved before MobileRewards.currentUser and currentCart are set to
     * null, then login and idle-timeout state are reset.
     */
    private void onLogoutCompleted(){
    	MobileRewards.saveCurrentCart();
    	MobileRewards.saveCurrentUserIfAllowed();
		MobileRewards.currentUser = null;
		MobileRewards.currentCart = null;
		MobileRewards.notifyInvaidEmail = true;
		NetworkData.setLatestActivityForIdleTimeout(null);
        NetworkData.setLoggedIn(false);
		// Returning to START begins a fresh version check, so the app goes back to the start of
		// the flow.
		processScreen(ScreenState.START);
    }
    
    /**
     * Built only when no tracked dialog is showing, so repeated REAUTHENTICATION_MESSAGE
     * dispatches do not stack dialogs.
     */
    private void showReauthenticationDialog() {
        if (visibleDialog == null || (visibleDialog != null && !visibleDialog.isShowing())) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder = builder.setTitle(R.string.reauth_error_title);
        	builder = builder.setMessage(R.string.reauth_error_body);
        	builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			MobileRewards.getLoginScreenParams().putBoolean(PARAM_REAUTH, false);
        			
                	// Clears the extra on the current intent too, so handleIntent will not route
                	// back into this dialog on a later rereading.
                	Intent currentIntent = getIntent();
                	currentIntent.putExtra(PARAM_REAUTH, false);
                	setIntent(currentIntent);
                	processScreen(ScreenState.START);
        		}
        	});

            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			// Consumes the first search key press (repeat count 0) so it cannot interrupt
        			// the dialog; other keys pass through.
        			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
        				return true;
        			} else {
        				return false;
        			}
        		}
            });
            visibleDialog = builder.create();
            visibleDialog.show();
        }
    }
    
    /**
     * Shown after a login result of 0; unlike the reauth dialog it can be cancelled, in which case
     * onLoginErrorDismiss does not run.
     */
    private void showLoginErrorDialog() {
        if (visibleDialog == null || (visibleDialog != null && !visibleDialog.isShowing())) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder = builder.setTitle(getString(R.string.login_error));
        	builder = builder.setMessage(getString(R.string.login_invalid));
	        builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	onLoginErrorDismiss();
	            }
	        });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
        				return true;
        			} else {
        				return false;
        			}
        		}
            });
            visibleDialog = builder.create();
            visibleDialog.show();
        }
    }
    /**
     * 999 is the marker processLoginResult treats as a dismissed error: it hides the spinner and
     * rebuilds the form without another dialog.
     */
    protected void onLoginErrorDismiss(){
    	MobileRewards.getLoginScreenParams().putInt(PARAM_REGISTER_RESULT, 999);
    	processScreen(LoginRegistration.ScreenState.LOGIN_NETWORK_COMPLETE);
    }
    
    /**
     * Offers download (onUpgrade) or exit (onRefuseUpgrade); both clear the auth token and finish
     * the activity.
     */
    private void showOnSoftwareUpgradeDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder = builder.setMessage(getString(R.string.new_version_message)).setCancelable(false);
    	builder = builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			onUpgrade();
    		}
    	});
    	builder = builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			onRefuseUpgrade();
    		}
    	});
    	visibleDialog = builder.create();
    	visibleDialog.show();
    }
    
    /**
     * Clears idle-timeout tracking each time the screen returns, and turns location updates on;
     * onPause turns them off again.
     */
    @Override
	protected void onResume() {	
		super.onResume();	
	    NetworkData.setLatestActivityForIdleTimeout(null);
	    MobileRewards.enableLocationUpdates();
	}
    
    @Override
    protected void onPause() {		
    	super.onPause();
    	MobileRewards.disableLocationUpdates();
    }
    
    /**
     * The do/while(false) lets break skip afterVerifiedEULA; when showEULAIfNeeded returns true
     * the flow stops here, and onEULAAgreed is the other route into afterVerifiedEULA.
     */
    private void afterVersionCheck() {
        do {
            if (EULA.showEULAIfNeeded(MobileRewards.globalApplicationConfig.getEulaFileName(), this)) {
            	break;
            }
            afterVerifiedEULA();
        } while (false);
    }
    
    /**
     * Existing app settings mean the device is already registered, so it goes straight to the
     * token check; otherwise it shows registration.
     */
    private void afterVerifiedEULA() {
    	if (MobileRewards.getAppSettings() != null) {
    		checkLogin();
    	} else {
    		setContentView(R.layout.registration);

    		// Auto-register sends the configured code without showing the form controls.
    		if (MobileRewards.globalApplicationConfig.isAutoRegister()) {
    			register(MobileRewards.globalApplicationConfig.getAutoRegisterCode());
    		} else {
    			Button registerButton = (Button) findViewById(R.id.registration_button);

    			registerButton.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View view) {
    					onRegister(view);
    				}
    			});

    			EditText registerCode = (EditText) findViewById(R.id.registration_code);

    			registerCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    					if (actionId == EditorInfo.IME_ACTION_DONE) {
    						onRegister(v);
    						return true;
    					} else { 
    						return false; 
    					}
    				}
    			});

    			// In developer mode the code field is prefilled with a preset value.
    			if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
    				registerCode.setText("1111111122");
    			}
    		}
    	}
	}
    
    /**
     * Clears the token before finish so no session is left behind.
     */
    protected void onRefuseUpgrade() {
    	NetworkData.clearAuthToken();
    	finish();
    }

    protected void onUpgrade() {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI + getPackageName()));
    	startActivity(intent);

    	// Since the user is going to be sent to another app we 
    	// need to make sure the auth token is cleared
    	NetworkData.clearAuthToken();

    	finish();
    }
    
    private static final String EMPTY = "";
    private static final String SPACE = " ";
    private static final String MARKET_URI = "market://details?id=";

    /**
     * Hides the keyboard and makes the button unclickable so the code cannot be submitted twice;
     * processRegistrationResult makes it clickable again.
     */
    private void onRegister(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);

    	Button submitCode = (Button) findViewById(R.id.registration_button);
    	submitCode.setClickable(false);

    	EditText registerCode = (EditText) findViewById(R.id.registration_code);

    	register(registerCode.getText().toString());
   	}

    /**
     * The progress view is hidden again in processRegistrationResult.
     */
    private void register(String registrationCode) {
    	View pb = findViewById(R.id.registration_progress);
    	pb.setVisibility(View.VISIBLE);
        FetchFromNetworkRegistration regFetch = new FetchFromNetworkRegistration();
        regFetch.execute(registrationCode);
    }
    
	/**
	 * Result codes come from FetchFromNetworkRegistration: 1 success, 0 rejected code, -1 network
	 * failure.
	 */
	private void processRegistrationResult(int result) {

		Button submitCode = (Button) findViewById(R.id.registration_button);
		// The null checks let this run while a layout without the registration views is loaded.
		if(submitCode != null)
			submitCode.setClickable(true);

		View pb = findViewById(R.id.registration_progress);
		if(pb != null)
	        pb.setVisibility(View.GONE);

		// Success moves on to the auth-token check on the login layout.
		if(result == 1){
	        checkLogin();
		}

		// afterVerifiedEULA rebuilds the registration screen so the user can enter another code.
		if(result == 0){
			Toast toast = Toast.makeText(this, getString(R.string.registration_key_invalid),  Toast.LENGTH_LONG);
			toast.show();
			afterVerifiedEULA();
		}
		
		if(result == -1){
			Toast toast = Toast.makeText(this, getString(R.string.network_unavailable),  Toast.LENGTH_LONG);
			toast.show();
			afterVerifiedEULA();
		}
	}   
	
    /**
     * With CLEAR_TOP plus SINGLE_TOP, an existing NewHome in the task is brought forward and gets
     * onNewIntent instead of a new instance being created.
     */
    private void launchHome() {
    	Intent intent = new Intent(this, NewHome.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
    }
    
    /**
     * The stored intent is sent once and then cleared. A cancelled intent falls back to the home
     * screen and is also cleared.
     */
    private void launchPendingIntent() {
    	// Fill-in intent: its CLEAR_TOP flag is merged into the stored PendingIntent when sent.
    	Intent i = new Intent();
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	try {
			pendingIntent.send(this, 0, i);
		} catch (PendingIntent.CanceledException e) {
			launchHome();
		}
    	pendingIntent = null;
    }

	/**
	 * Loads the login layout first because the spinner swap and the later form both need its
	 * views.
	 */
	private void checkLogin() {
		setContentView(R.layout.login);
	    setLoginProgressBar(R.string.loading_auth);
		FetchFromNetworkAuthTokenCheck authCheck = new FetchFromNetworkAuthTokenCheck();
		authCheck.execute();
	}
	
	/**
	 * Builds the credential form from the server-supplied app settings; called after a failed
	 * token check and after each failed login.
	 */
	private void authNotValidated(){
    	userName = (EditText) findViewById(R.id.user_name);
    	password = (EditText) findViewById(R.id.password);
    	
    	userName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The password field is shown only when more than one authentication element is required.
		if(MobileRewards.getAppSettings().getNumAuthenicationElements() > 1){
	    	password.setVisibility(View.VISIBLE);
			password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
		
		// Each hint joins a fixed label with the lower-cased setting text, for example label
		// "Enter" and element "Member ID" gives "Enter member id".
		userName.setHint(getString(R.string.user_name_hint) + SPACE + MobileRewards.getAppSettings().getFirstElementText().toLowerCase(Locale.getDefault()));
		password.setHint(getString(R.string.user_password_hint) + SPACE + MobileRewards.getAppSettings().getSecondElementText().toLowerCase(Locale.getDefault()));

		// Hidden elements get password masking; the typeface is reset because password input types
		// can change the font.
		if(MobileRewards.getAppSettings().isFirstHidden()){
			userName.setTransformationMethod(PasswordTransformationMethod.getInstance());
			userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			userName.setTypeface(Typeface.DEFAULT);
		}

		if(MobileRewards.getAppSettings().isSecondHidden()){
			password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			password.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		
		loginButton = (Button) findViewById(R.id.login_button);
        
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				onLogin(view);
			}
        });

		userName.addTextChangedListener(new UserPassTextWatcher());
		password.addTextChangedListener(new UserPassTextWatcher());
		
		// Set the username to the last logged in user, not the best security but is non-secure
		if (!MobileRewards.globalApplicationConfig.getSecureLoginInformation()) {
			// The preference key is the literal string shown; the same key is written in
			// processLoginResult.
			String lastLoginID = LocalPreferences.getStringPref("LocalPreferences.LAST_LOGGED_IN_USER");
			if (lastLoginID != null) {
				userName.setText(lastLoginID);
			}
		}
		
		// Insure the banker list is populated
		if (MobileRewards.globalApplicationConfig.isConfiguredForAlternativeFinancialInstitutions()
				&& !MobileRewards.getFinancialInstitutions().isEmpty()) { 
			// The FI spinner appears only when alternative institutions are configured and the
			// list fetched during the version check is not empty.
			Spinner fi = (Spinner) findViewById(R.id.financialInstitution);
	        // Insure that the FI financialInstitution one is displayed
			fi.setVisibility(View.VISIBLE);

			ArrayAdapter<FinancialInstitution> spinnerArrayAdapter = new ArrayAdapter<FinancialInstitution>(this, R.layout.custom_simple_spinner_item, MobileRewards.getFinancialInstitutions());
			spinnerArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
			fi.setAdapter(spinnerArrayAdapter);
			fi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					FinancialInstitution selectedFItemp = (FinancialInstitution) parent.getItemAtPosition(position);
					// The chosen area id is kept for the next login request and saved so it can be
					// restored next time.
					LoginRegistration.this.selectedFI = selectedFItemp.getArea_id();
					LocalPreferences.setPreference("LocalPreferences.LAST_FI_SELECTED", LoginRegistration.this.selectedFI);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// Set the previous used FI selected
			String lastFISelected = LocalPreferences.getStringPref("LocalPreferences.LAST_FI_SELECTED");
			if (lastFISelected != null) {
				List<FinancialInstitution> FIs = MobileRewards.getFinancialInstitutions();
				// Restores the saved choice by area id; there is no break, so with duplicate ids
				// the last match is selected.
				for (int i = 0; i < FIs.size(); ++i) {
					if (FIs.get(i).getArea_id().equals(lastFISelected)) {
						fi.setSelection(i);
					}
				}
			}
		}
		// Display the motd
		AuthenticatedActivity.displayMOTD(this, motdClosedObject, AuthenticatedActivity.MotdDisplayLocaiton.LOGIN);
	}
	 /**
	  * Keeps the login button enabled only while both fields hold at least three characters,
	  * matching the check in onLogin.
	  */
	 private class UserPassTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable s) {
				String username = userName.getText().toString();
				String password = LoginRegistration.this.password.getText().toString();
				// Example: username "ab" and password "secret" gives length 2, so the button stays
				// disabled; one more character enables it.
				if (username != null && username.length() > 2  && password != null && password.length() > 2) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String username = userName.getText().toString();
				String password = LoginRegistration.this.password.getText().toString();
				if (username != null && username.length() > 2 && password != null && password.length() > 2) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}
	    	
	    }
	/**
	 * The submit button is enabled only while the terms checkbox is checked.
	 */
	public void onAgree(View view){
		CheckBox terms = (CheckBox) view;
		Button proceed = (Button) findViewById(R.id.submit_button);
		if(terms.isChecked()){
			proceed.setEnabled(true);
		}else{
			proceed.setEnabled(false);
		}
	}
	
    /**
     * Snapshot of the form values passed to the login task, so the fields can be cleared before
     * the request runs.
     */
    private class LoginInfoParams{
    	String user_id;
    	String password;
    	String selectedFI;
    }
    
    private class LoginInfoParamsWrapper{
    	String samlToken;
    }

	/**
	 * Rechecks the three-character minimum because the button can be pressed before the watchers
	 * have run; short input gets a toast and no request.
	 */
	private void onLogin(View v) {
		EditText userName = (EditText) findViewById(R.id.user_name);		
		EditText password = (EditText) findViewById(R.id.password);
		
		if(userName.length() >= 3 && password.length() >= 3 ){

			setLoginProgressBar(R.string.loading_login);
			
			// Values are copied out before the fields may be cleared in secure mode.
			LoginInfoParams p = new LoginInfoParams(); 
			p.user_id = userName.getText().toString();     		
			p.password = password.getText().toString();  
			p.selectedFI = selectedFI;
	    	
	    	// In secure mode the visible credentials are wiped as soon as the request starts.
	    	if(MobileRewards.globalApplicationConfig.getSecureLoginInformation()){
	    		userName.setText("");
	    		password.setText("");
	    	}
	    	
			FetchFromNetworkLogin loginNetworkRequest = new FetchFromNetworkLogin();
			loginNetworkRequest.execute(p);
		}else {
			Toast toast = Toast.makeText(this, getString(R.string.credentials_length),  Toast.LENGTH_LONG);
			toast.show();
		}
	}
	//Normal task: logins into system with userName and password
    private class FetchFromNetworkLogin extends AsyncTask<LoginInfoParams, Void, Integer> {
    	private static final String EXCEPTION_NETWORK = "NetworkException FetchFromNetworkLogin";
    	private static final String EXCEPTION_AUTH = "AuthenticationException FetchFromNetworkLogin";
    	private static final String EXCEPTION_SERVICE = "ServiceUnavailableException FetchFromNetworkLogin";

        @Override
        protected Integer doInBackground(LoginInfoParams... params) {
            // Maps outcomes to codes: login's own result on success, -1 for NetworkException, 0
            // for AuthenticationException, -3 for ServiceUnavailableException.
            int result = 0;
        	try {
				result = MobileRewards.data.login(params[0].user_id, params[0].password, params[0].selectedFI);
			} catch (NetworkException e) {
				com.b2s.mobile.android.util.Log.e(TAG,EXCEPTION_NETWORK,e);
				result = -1;
			} catch (AuthenticationException e) {
				com.b2s.mobile.android.util.Log.e(TAG,EXCEPTION_AUTH,e);
				result = 0;
			} catch (ServiceUnavailableException e) {
				com.b2s.mobile.android.util.Log.e(TAG,EXCEPTION_SERVICE,e);
				result = -3;
			}
        	return result;
        }

        /**
         * Runs on the main thread; the code goes into the shared Bundle before the state changes
         * so processScreen() can read it.
         */
        @Override
        protected void onPostExecute(Integer result) {
			MobileRewards.getLoginScreenParams().putInt(PARAM_REGISTER_RESULT, result);
			processScreen(ScreenState.LOGIN_NETWORK_COMPLETE);
        }
    }
    //Wrapper task: logins into system with a wrapper, returns member's ID
    private class FetchFromNetworkLoginWrapperResults{
    	/**
    	 * Defaults result to -1 until a wrapper login sets it, alongside the returned member id.
    	 */
    	int result;
    	String memberID;
    	public FetchFromNetworkLoginWrapperResults(){
    		result = -1;
    	}
    }

	/**
	 * Handles codes 1, 0, -1, -3 and 999; any other value matches no branch and changes nothing.
	 */
	private void processLoginResult(int result) {
		if (result == 1) {
			// Resets the shared state so the next time this activity starts it begins a fresh
			// flow.
			screenState = ScreenState.START;
			saveScreenState();
			
			// Set the last logged in user, not a secure way to go but in the non secure mode this works
			if (!MobileRewards.globalApplicationConfig.getSecureLoginInformation()) {
				EditText userName = (EditText) findViewById(R.id.user_name);
				String loginName = userName.getText().toString();
				if (!Strings.isNullOrEmpty(loginName)) {
					LocalPreferences.setPreference("LocalPreferences.LAST_LOGGED_IN_USER", loginName);
				}
			}

			// finish is requested before starting the next activity; the activity is torn down
			// later, so the launch still runs from this context.
			recentlyReAuthenticated = false;
			finish();
			
			// If a pending intent was set, resume it instead of going home
			if(pendingIntent == null){
				launchHome();
			}else{
				launchPendingIntent();
			}
			
			// Reads the balance from MobileRewards.currentUser, which must be set by the time
			// login returns 1.
			Analytics.successfulLogin(MobileRewards.currentUser.getBalance());
		}

		// Wrong credentials: the form is rebuilt and the error dialog shown; dismissing it sends
		// 999 back here.
		if (result == 0) {
			hideLoginPrgressBar();
			authNotValidated();
			showLoginErrorDialog();

			Analytics.unSuccessfulLogin(getString(R.string.login_error) + ":" + getString(R.string.login_invalid));
		}
		
		// Network failure (-1) and service failure (-3) both bring back the form after a toast.
		if (result == -1) {
			Toast toast = Toast.makeText(this, getString(R.string.network_unavailable),  Toast.LENGTH_LONG);
			toast.show();
			hideLoginPrgressBar();
			authNotValidated();
		}
		
		if (result == -3) {
			Toast toast = Toast.makeText(this, getString(R.string.servers_unavailable),  Toast.LENGTH_LONG);
			toast.show();
			hideLoginPrgressBar();
			authNotValidated();
		}
		// Marker set by onLoginErrorDismiss.
		if (result == 999) {
			hideLoginPrgressBar();
			authNotValidated();
		}
	}

    /**
     * Asks the server whether the stored auth token is still valid; the result goes through
     * AUTH_TOKEN_CHECK_NETWORK_COMPLETE to processAuthCheck.
     */
    private class FetchFromNetworkAuthTokenCheck extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // fetchUserValidation's status is kept on success; NetworkException gives -1 and
            // AuthenticationException gives 0.
            int statusCode = 0;
            
        	try {
        		statusCode = MobileRewards.data.fetchUserValidation();
        	} catch (NetworkException e) {
        		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
        			e.printStackTrace();
        		}
            	statusCode = -1;
        	} catch (AuthenticationException e) {
            	statusCode = 0;
        	}

        	return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	MobileRewards.getLoginScreenParams().putInt(PARAM_REGISTER_RESULT, result);
        	processScreen(ScreenState.AUTH_TOKEN_CHECK_NETWORK_COMPLETE);
        }
    }
    
	/**
	 * 0 and -1 both discard the stored token and show the login form; any other code counts as a
	 * valid session.
	 */
	private void processAuthCheck(Integer result) {
		if (result == 0) {
			NetworkData.clearAuthToken();
			hideLoginPrgressBar();
			authNotValidated();
		} else if (result == -1) {
			NetworkData.clearAuthToken();
			Toast toast = Toast.makeText(this, getString(R.string.network_unavailable),  Toast.LENGTH_LONG);
			toast.show();
			hideLoginPrgressBar();
			authNotValidated();
		} else {
			// Marks the session as logged in, reloads user data and leaves for home with the
			// shared state back at START.
			NetworkData.setLoggedIn(true);
			MobileRewards.reloadUserData(null);
			screenState = ScreenState.START;
			saveScreenState();
			launchHome();
			finish();
		}
	}
	
	/**
	 * Stores the text resource and moves to GENERIC_SPINNER; the spinner actually appears when
	 * that state is dispatched.
	 */
	private void setLoginProgressBar(int resId, boolean sticky) {
		MobileRewards.getLoginScreenParams().putInt(PARAM_REGISTER_PROGRESS_TEXT, resId);
		processScreen(ScreenState.GENERIC_SPINNER);
	}
	private void setLoginProgressBar(int resId) {
		setLoginProgressBar(resId, true);
	}
	
	private void hideLoginPrgressBar() {
		setLoginProgressBarVisibility(false);
	}
	
	/**
	 * Swaps the login form and progress view; both must exist in the current layout.
	 */
	private void setLoginProgressBarVisibility(Boolean visisble) {
		View loginForm = findViewById(R.id.login_frame);
		View progressView = findViewById(R.id.login_progress);
		
		if(visisble) {			
			loginForm.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		} else {
			loginForm.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}
	}

    /**
     * Entered when the version check succeeds but reports the app version as not accepted.
     */
    protected void onSoftwareUpgrade() {
    	showOnSoftwareUpgradeDialog();
    }

    /**
     * Logs the page view, then opens the terms only when the config supplies an intent.
     */
    public void onTerms(View v) {
    	analyticsHandler.post(Analytics.termsAndConditionsPageView());
    	
         Intent intent = MobileRewards.globalApplicationConfig.getTermsAndConditionsIntent(this);
         if(intent != null){
        	 startActivity(intent);
         }
    }

    /**
     * Opens the privacy page only when the config supplies an intent.
     */
    public void onPrivacy(View v) {
        Intent intent = MobileRewards.globalApplicationConfig.getPrivacyIntent(this);
        
       	if(intent != null)
       		startActivity(intent);
    }
    
    private class FetchFromNetworkRegistration extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Boolean success = false;
            // Stays 0 when activateRegistration returns false, which processRegistrationResult
            // treats as an invalid code.
            int status = 0;
            
        	try {
				success = MobileRewards.data.activateRegistration(params[0]);
				if(success){
					status = 1;
				}
			} catch (NetworkException e) {
        		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
        			e.printStackTrace();
        		}
            	status = -1;
			}
        	
        	return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	MobileRewards.getLoginScreenParams().putInt(PARAM_REGISTER_RESULT, result);
        	processScreen(ScreenState.REGISTER_COMPLETE);
        }
    }

    /**
     * Runs the version check and, when configured, loads the financial institution list the login
     * form's spinner uses.
     */
    private class FetchFromNetworkVerionCheck extends AsyncTask<VersionCheckParams, Void, VersionCheckResult> {
		@Override
		protected VersionCheckResult doInBackground(VersionCheckParams... params) {
		    Boolean versionOk = false;
		    // Starts at -1, so an AuthenticationException leaves status -1 and versionOk false,
		    // the same as a network failure.
		    int result = -1;
			VersionCheckResult vcr = new VersionCheckResult();
			try {
				versionOk = MobileRewards.data.fetchVersionCheck(params[0].currentVersion);
			    result = 1;
			    
			    // Any failure loading institutions is swallowed, so the version result stays 1 and
			    // the spinner simply stays hidden if the list is empty.
			    if(MobileRewards.globalApplicationConfig.isConfiguredForAlternativeFinancialInstitutions()){
					try{
						MobileRewards.setFinancialInstitutions(MobileRewards.data.fetchFI("FSV"));
					} catch (Exception e){
						// Could not load the FI's
					}
				}
			} catch (NetworkException e) {
        		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
        			e.printStackTrace();
        		}
			    result = -1;
			} catch (AuthenticationException ignored) { }
			vcr.versionOk = versionOk;
			vcr.status = result;
			return vcr;
		}

		@Override
		protected void onPostExecute(VersionCheckResult result) {
			// Status and versionOk are stored before the state change so processScreen() can read
			// them.
			MobileRewards.getLoginScreenParams().putInt(PARAM_VERSION_STATUS, result.status);
			MobileRewards.getLoginScreenParams().putBoolean(PARAM_VERSION_OK,result.versionOk);
			processScreen(ScreenState.VERSION_CHECK_COMPLETE);
        }
    }

    private class FetchFromNetworkLogout extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... whatever) {
            try {
                MobileRewards.data.logout();
            } catch (NetworkException ignored) { }
            
            // Returns 1 whether or not logout threw NetworkException, so the local logout always
            // completes.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	processResultLogout();
        }
    }


	/**
	 * The spinner state is set before the task starts so the progress view is up while the request
	 * runs.
	 */
	private void checkAPIVersion(int version) {
		Log.d(TAG, "Checking API Version: " + version);
		FetchFromNetworkVerionCheck fetch = new FetchFromNetworkVerionCheck();
		VersionCheckParams p = new VersionCheckParams();
		p.currentVersion = version;
		setLoginProgressBar(R.string.loading_api);
		fetch.execute(p);
	}
	
	/**
	 * Status 1 with versionOk true continues to the EULA; status 1 with versionOk false shows the
	 * upgrade dialog.
	 */
	private void processVersionCheckResults(int status, boolean versionOk){
		hideLoginPrgressBar();
		 
		 if(status == 1){
			 if (versionOk) {
				 afterVersionCheck();
			 } else {
				 onSoftwareUpgrade();
			 }
			 
		 }
		 
		 // On a network failure the flow carries on to the EULA after a toast rather than
		 // stopping.
		 if(status == -1){
				Toast toast = Toast.makeText(
						getApplicationContext(), 
						getString(R.string.network_unavailable),  
						Toast.LENGTH_LONG);
				toast.show();

			 afterVersionCheck();
		 }
	}

	/**
	 * Moves to LOGOUT_COMPLETE, whose dispatch runs onLogoutCompleted.
	 */
	private void processResultLogout(){
		processScreen(ScreenState.LOGOUT_COMPLETE);
	}
}
