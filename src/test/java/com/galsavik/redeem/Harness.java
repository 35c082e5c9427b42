package com.galsavik.redeem;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.activity.LoginRegistration;
import com.b2s.mobile.android.rewards.activity.NewHome;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.b2s.mobile.android.rewards.network.NetworkData;

import stub.api.ApiServer;

/**
 * Test support: one stand-in API server for the run, the app pointed at it the way Config does,
 * and waiting on the app's background work.
 */
public final class Harness {

	private static ApiServer server;

	private static final List<ActivityController<?>> started = new ArrayList<>();

	private Harness() {
	}

	/** The stand-in API server, started on a free loopback port at first use. */
	public static ApiServer server() throws IOException {
		if (server == null) {
			server = ApiServer.start(0);
		}
		return server;
	}

	/** Starts a stand-in API server on the port of Config's stand-in endpoint, where the start serves it. */
	public static ApiServer serveAtConfigEndpoint() throws IOException {
		String endpoint = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.endpoints)[1];
		return ApiServer.start(Uri.parse(endpoint).getPort());
	}

	/**
	 * A new process: the login screen state starts over and no token is held. Then the device is
	 * registered by GalsaVik's auto-registration and the stored endpoint is pointed at the stand-in
	 * server, as Config stores a chosen endpoint and rebuilds the network.
	 */
	public static void pointAtServer() throws Exception {
		pointAtServer(server());
	}

	/** As {@link #pointAtServer()}, pointed at the given stand-in server. */
	public static void pointAtServer(ApiServer api) throws Exception {
		newLocalBroadcastManager();
		started.clear();
		MobileRewards.setLoginScreenState(LoginRegistration.ScreenState.START);
		NetworkData.clearAuthToken();
		NetworkData.setLoggedIn(false);
		if (MobileRewards.getAppSettings() == null) {
			MobileRewards.data.activateRegistration(MobileRewards.globalApplicationConfig.getAutoRegisterCode());
		}
		ApplicationSettings settings = MobileRewards.getAppSettings();
		settings.setDomain("127.0.0.1");
		settings.setDirectory(api.getBaseURL());
		MobileRewards.saveApplicationSettings();
		MobileRewards.initNetwork(RuntimeEnvironment.getApplication());
	}

	/**
	 * A new process has a new LocalBroadcastManager, through which the login screen steps on. The
	 * test JVM keeps the one before, holding the receivers of earlier tests' login screens that
	 * were never destroyed: they would take this test's login steps.
	 */
	public static void newLocalBroadcastManager() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and lets background tasks work until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity as the launcher would. */
	public static LoginRegistration launch() {
		return start(LoginRegistration.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LoginRegistration.class));
	}

	/** Creates and resumes the activity for the intent, kept until it is destroyed. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		started.add(screen);
		return screen.get();
	}

	/**
	 * Waits for the activity that {@code from} starts next and creates it from its intent; the
	 * screens that finished meanwhile are destroyed, as Android does.
	 */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		waitFor(type.getSimpleName() + " to start", () -> {
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		for (Iterator<ActivityController<?>> it = started.iterator(); it.hasNext();) {
			ActivityController<?> screen = it.next();
			if (screen.get().isFinishing()) {
				screen.destroy();
				it.remove();
			}
		}
		return start(type, intent);
	}

	/** Destroys the screens this test started. */
	public static void destroyScreens() {
		for (ActivityController<?> screen : started) {
			screen.destroy();
		}
		started.clear();
	}

	/** The dialog shown last, once it is showing. */
	public static Dialog dialog() {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Launches the app, accepts the EULA and waits for the login form. */
	public static LoginRegistration loginScreen() throws Exception {
		return loginScreen(server());
	}

	/** As {@link #loginScreen()}, against the given stand-in server. */
	public static LoginRegistration loginScreen(ApiServer api) throws Exception {
		pointAtServer(api);
		LoginRegistration login = launch();
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForForm(login);
		return login;
	}

	/** Waits until the login screen shows its form. */
	public static void waitForForm(LoginRegistration login) {
		waitFor("the login form", () -> login.findViewById(R.id.user_name) != null
				&& login.findViewById(R.id.login_frame).isShown());
	}

	/** Logs in from the launcher and waits for Home. */
	public static NewHome home(String user, String password) throws Exception {
		LoginRegistration login = loginScreen();
		typeLogin(login, user, password);
		return next(login, NewHome.class);
	}

	/** The text a view of the screen shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types the credentials and presses the login button. */
	public static void typeLogin(LoginRegistration login, String user, String password) {
		((EditText) login.findViewById(R.id.user_name)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		Button button = login.findViewById(R.id.login_button);
		assertNotNull(button);
		button.performClick();
	}
}
