/*
 * Tests the session lifecycle against the test server. It covers first start with the version
 * check, license dialog and automatic registration, and declining the license. It also covers an
 * old build being told to upgrade at start or on a later screen, registration by code, login field
 * limits and a wrong password. The last tests cover a stored token resuming a session until the
 * server ends it, logout, and idle timeout. Tests set static state of MobileRewards and
 * NetworkData directly (config, version code, login screen state, logged-in flag, data source),
 * and these settings must be in place before Harness.launch. destroyScreens runs after every test.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.b2s.mobile.android.rewards.APIController;
import com.b2s.mobile.android.rewards.ApplicationConfig;
import com.b2s.mobile.android.rewards.BuildSettings;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.RecentSearchHelper;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.network.NetworkData;
import com.b2s.mobile.android.util.LocalPreferences;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.UChooseBuildSettings;

/** The session jobs: start (1), register by code (2), log in (3), log out (5), idle timeout (21). */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	/**
	 * The Robolectric application is used for package info, receiver checks and reinitialising
	 * MobileRewards with a chosen config.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void destroyScreens() {
		// Runs after each test, so screens a test leaves open, including those behind dialogs, are
		// not carried into the next one.
		Harness.destroyScreens();
	}

	@Test
	public void startChecksVersionShowsEulaAndAutoRegisters() throws Exception {
		// The default start uses the config class from the test package, version code 1 and a
		// connectivity receiver, with no app settings stored yet.
		assertTrue(MobileRewards.globalApplicationConfig instanceof com.galsavik.redeem.ApplicationConfig);
		assertEquals(1, MobileRewards.versionCode);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertNull(MobileRewards.getAppSettings());
		unregisteredAtServer();

		LoginRegistration login = Harness.launch();
		// The first launch shows the license dialog before any form. Accepting it stores
		// EULA_AGREED and, with automatic registration, the registration code, without any typing.
		AlertDialog eula = (AlertDialog) Harness.dialog();
		assertEquals("Home", MobileRewards.systemMessageLocation);
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("END USER LICENSE AGREEMENT"));
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitForForm(login);
		assertTrue(LocalPreferences.getBooleanPref(LocalPreferences.EULA_AGREED, false));
		assertEquals("99999999", MobileRewards.getAppSettings().getRegistrationCode());
		assertEquals("Enter your user name", ((EditText) login.findViewById(R.id.user_name)).getHint().toString());
		assertTrue(login.findViewById(R.id.password).isShown());
	}

	@Test
	public void declinedEulaExits() throws Exception {
		Harness.pointAtServer();
		Harness.launch();
		AlertDialog eula = (AlertDialog) Harness.dialog();
		// Declining calls System.exit. This manager allows every permission but turns an exit into
		// a SecurityException carrying the status, so the test survives the exit and can check
		// that the status is 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Idling the main looper runs whatever the click posted, so an exit started from there
			// is also caught inside the try.
			shadowOf(Looper.getMainLooper()).idle();
			fail("Decline did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Always removed in finally, so later tests run without the exit trap.
			System.setSecurityManager(null);
		}
		// The default passed is true, so false can only come from a value the decline stored.
		assertFalse(LocalPreferences.getBooleanPref(LocalPreferences.EULA_AGREED, true));
	}

	@Test
	public void olderBuildIsAskedToUpgradeAtStart() throws Exception {
		// Reinstalls the package with version code 0, then reinitialises MobileRewards so the app
		// reads the lower version when it starts.
		PackageInfo older = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		older.versionCode = 0;
		shadowOf(app.getPackageManager()).installPackage(older);
		MobileRewards.initMobileRewards(app, new com.galsavik.redeem.ApplicationConfig(),
				new com.galsavik.redeem.RecentSearchHelper(), new UChooseBuildSettings());
		Harness.pointAtServer();
		LoginRegistration login = Harness.launch();
		AlertDialog upgrade = (AlertDialog) Harness.dialog();
		assertEquals(login.getString(R.string.new_version_message), shadowOf(upgrade).getMessage().toString());
		// The upgrade dialog comes before the license, which stays unaccepted.
		assertFalse(LocalPreferences.getBooleanPref(LocalPreferences.EULA_AGREED, false));
		upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The upgrade's negative button finishes the login screen once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void versionRejectedOnAResumeAsksForUpgrade() throws Exception {
		NewHome home = Harness.home("bob", "bob123");
		int version = MobileRewards.versionCode;
		// from here the server refuses this build's version, found by the check due on the next screen
		MobileRewards.versionCode = 0;
		// Without this reset, the check that was already done for this session would not run again
		// on the Account screen.
		APIController.resetAPICheck();
		try {
			home.onAccount(null);
			Account account = Harness.next(home, Account.class);
			AlertDialog upgrade = (AlertDialog) Harness.dialog();
			assertEquals("A new version is available and required to continue.", shadowOf(upgrade).getMessage().toString());
			upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Refusing the upgrade also drops the auth token, not just the screen.
			assertFalse(NetworkData.isAuthTokenValid());
			assertTrue(account.isFinishing());
		} finally {
			MobileRewards.versionCode = version;
		}
	}

	@Test
	public void registersByCode() throws Exception {
		MobileRewards.initMobileRewards(app);
		// Plain initMobileRewards gives a config without automatic registration. The start
		// therefore shows the registration form instead of the login form.
		assertFalse(MobileRewards.globalApplicationConfig.isAutoRegister());
		unregisteredAtServer();
		LoginRegistration login = Harness.launch();
		Harness.waitFor("the registration form", () -> login.findViewById(R.id.registration_code) != null);

		// The eight-digit code is refused with a toast and stores no settings. The ten-digit code
		// then registers and sets the program id and name.
		register(login, "12345678");
		Harness.waitFor("the refusal", () -> login.getString(R.string.registration_key_invalid).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(MobileRewards.getAppSettings());

		register(login, "1111111122");
		Harness.waitForForm(login);
		assertEquals("1111111122", MobileRewards.getAppSettings().getRegistrationCode());
		assertEquals("DEV1", MobileRewards.getAppSettings().getProgramId());
		assertEquals("Developer Rewards", MobileRewards.getAppSettings().getProgramName());
		assertEquals("Enter your username", ((EditText) login.findViewById(R.id.user_name)).getHint().toString());

		// this program's login answer has no user: it is fetched from /m/a/user
		Harness.typeLogin(login, "bob", "bob123");
		NewHome home = Harness.next(login, NewHome.class);
		assertEquals("Hello Bob Baker,", Harness.text(home, R.id.user_greeting));
	}

	@Test
	public void shortFieldsKeepLoginOffAndWrongPasswordIsRefused() throws Exception {
		LoginRegistration login = Harness.loginScreen();
		Button button = login.findViewById(R.id.login_button);
		EditText user = login.findViewById(R.id.user_name);
		EditText password = login.findViewById(R.id.password);
		// Login stays disabled while either field has two characters, and five-character values
		// enable it. The minimum therefore lies between three and five characters.
		user.setText("al");
		password.setText("alice123");
		assertFalse(button.isEnabled());
		user.setText("alice");
		password.setText("al");
		assertFalse(button.isEnabled());
		password.setText("wrong");
		assertTrue(button.isEnabled());

		// The wrong password gets an error dialog and no session, and dismissing the dialog
		// returns to the form.
		button.performClick();
		AlertDialog error = (AlertDialog) Harness.dialog();
		assertEquals("The user name or password is not valid.", shadowOf(error).getMessage().toString());
		assertFalse(NetworkData.isLoggedIn());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitForForm(login);
	}

	@Test
	public void storedTokenResumesSessionUntilServerEndsIt() throws Exception {
		Harness.home("alice", "alice123");
		// the next start reads the stored token and checks it with /m/a/valid
		MobileRewards.setLoginScreenState(LoginRegistration.ScreenState.START);
		NetworkData.setLoggedIn(false);
		MobileRewards.initNetwork(app);
		NewHome home = Harness.next(Harness.launch(), NewHome.class);
		assertTrue(NetworkData.isLoggedIn());

		// the server ends the session: the next call is refused and login is asked again
		assertTrue(post(NetworkData.LOGOUT, storedToken()).contains("\"ec\":0"));
		home.onBrowse(null);
		// Opening Browse makes the refused call. The app then moves to the login screen behind a
		// session-expired dialog.
		LoginRegistration login = Harness.next(Harness.next(home, Browse.class), LoginRegistration.class);
		AlertDialog reauth = (AlertDialog) Harness.dialog();
		assertEquals("Your session has expired. Please log in again.", shadowOf(reauth).getMessage().toString());
		assertFalse(NetworkData.isAuthTokenValid());
		reauth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitForForm(login);
	}

	@Test
	public void logoutSavesCartAndUserAndReturnsToLogin() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		// The product goes into the cart, then its quantity and the balance are changed without
		// saving. Only a save done by logout can make these values survive.
		Product product = MobileRewards.data.fetchProductDetail("1001");
		MobileRewards.currentCart.put(product.productId, product);
		// changes not saved yet, as the cart's quantity editing and a points refresh leave them
		product.quantity = 3;
		MobileRewards.currentUser.setBalance(49000);
		String token = storedToken();

		home.onLogout(null);
		LoginRegistration login = Harness.next(home, LoginRegistration.class);
		Harness.waitForForm(login);
		assertEquals("alice", ((EditText) login.findViewById(R.id.user_name)).getText().toString());
		assertNull(MobileRewards.currentUser);
		assertFalse(NetworkData.isAuthTokenValid());
		// Logout also ends the token on the server, checked by posting the old token to the
		// validate path.
		assertTrue(post(NetworkData.USER_VALIDATE, token).contains("\"ec\":1000"));

		// Reloading the user from storage shows that logout saved both the changed balance and the
		// changed cart quantity.
		MobileRewards.reloadUserData("alice");
		assertEquals(49000, MobileRewards.currentUser.getBalance());
		assertEquals(3, MobileRewards.currentCart.get("1001").quantity);
	}

	@Test
	public void idleTimeoutClearsTokenAndAsksLoginAgain() throws Exception {
		Harness.pointAtServer();
		// getMaxIdleTime returns 2. The steps below find the token kept after one idle minute and
		// cleared by two, which is consistent with a limit in minutes.
		MobileRewards.initMobileRewards(app, new ApplicationConfig() {
			@Override
			public int getMaxIdleTime() {
				return 2;
			}
		}, new RecentSearchHelper(), new BuildSettings());
		LoginRegistration login = Harness.launch();
		Harness.waitForForm(login);
		Harness.typeLogin(login, "alice", "alice123");
		NewHome home = Harness.next(login, NewHome.class);

		// idleFor advances the clock and runs the messages that come due, so the idle timer fires
		// during the second one-minute step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(NetworkData.isAuthTokenValid());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(NetworkData.isAuthTokenValid());
		LoginRegistration again = Harness.next(home, LoginRegistration.class);
		AlertDialog reauth = (AlertDialog) Harness.dialog();
		assertEquals("Session Expired", shadowOf(reauth).getTitle().toString());
		reauth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitForForm(again);
	}

	/** Not registered yet, so no endpoint is stored: the network is built on the server as initNetwork builds it. */
	private void unregisteredAtServer() throws IOException {
		MobileRewards.setLoginScreenState(LoginRegistration.ScreenState.START);
		NetworkData.setLoggedIn(false);
		// Builds the network directly on the test server's base URL, because no stored endpoint
		// exists before registration.
		MobileRewards.data = new NetworkData(app, "127.0.0.1", Harness.server().getBaseURL(), "test", 0);
	}

	private static void register(LoginRegistration login, String code) {
		((EditText) login.findViewById(R.id.registration_code)).setText(code);
		login.findViewById(R.id.registration_button).performClick();
	}

	private static String storedToken() {
		return LocalPreferences.getStringPref(LocalPreferences.AUTH_TOKEN);
	}

	/** Posts the token to the stand-in server as the app does, and returns its answer. */
	private static String post(String path, String token) throws IOException {
		// setDoOutput makes HttpURLConnection send a POST. The body is the form field at set to
		// the token, and the whole answer is read back as UTF-8.
		HttpURLConnection connection = (HttpURLConnection) new URL(Harness.server().getBaseURL() + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("at=" + token).getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
