/*
 * A Robolectric test opens Config from the login menu with the API server as the configured
 * endpoint, then switches endpoints and toggles the two options. Each spinner change is followed
 * by idling the main looper so the posted selection callback runs. The test then checks both the
 * live REST URL in MobileRewards.data and the settings PersistenceManager stores in the files
 * directory. It ends by logging in on the same login screen and loading the root categories
 * through the rebuilt network.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.PersistenceManager;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.galsavik.redeem.Harness;

import stub.api.ApiServer;

/**
 * Config, opened from the login screen's menu: the endpoint in use shows selected, the
 * chosen endpoint, logging and skip validation are stored and the network is rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void storesChoicesAndRebuildsNetwork() throws Exception {
		ApiServer server = Harness.serveAtConfigEndpoint();
		LoginRegistration login = Harness.loginScreen(server);
		RoboMenu menu = new RoboMenu(login);
		assertTrue(login.onCreateOptionsMenu(menu));
		MenuItem item = menu.getItem(0);
		assertEquals("Settings", item.getTitle().toString());
		login.onOptionsItemSelected(item);
		Config config = Harness.next(login, Config.class);

		String[] endpoints = config.getResources().getStringArray(R.array.endpoints);
		Spinner spinner = config.findViewById(R.id.endpoint_selection);
		String standIn = server.getBaseURL();
		// The spinner opens on the entry equal to the endpoint in use, the server's base URL,
		// which the later pick shows sits at index 1.
		assertEquals(standIn, spinner.getSelectedItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(standIn, MobileRewards.data.getRestURL());
		Application app = RuntimeEnvironment.getApplication();
		pick(spinner, 0);
		assertEquals(endpoints[0], MobileRewards.data.getRestURL());
		// A new PersistenceManager reads the stored file rather than memory, so these checks prove
		// the choice was written.
		ApplicationSettings stored = new PersistenceManager(app.getFilesDir()).loadApplicationSettings();
		assertEquals("api.example", stored.getDomain());
		assertEquals(endpoints[0], stored.getDirectory());
		pick(spinner, 1);
		assertEquals(standIn, MobileRewards.data.getRestURL());

		config.findViewById(R.id.logging).performClick();
		config.findViewById(R.id.skip_validation).performClick();
		// Both switches flip what was stored: logging reads false and validation reads true
		// afterwards.
		stored = new PersistenceManager(app.getFilesDir()).loadApplicationSettings();
		assertEquals(standIn, stored.getDirectory());
		assertFalse(stored.isLogging());
		assertTrue(stored.isValidation());
		config.findViewById(R.id.restart_app).performClick();
		assertTrue(config.isFinishing());

		Harness.typeLogin(login, "alice", "alice123");
		NewHome home = Harness.next(login, NewHome.class);
		home.onBrowse(null);
		ListView list = Harness.next(home, Browse.class).findViewById(R.id.featured_list);
		Harness.waitFor("root categories", () -> CatalogTest.rows(list, R.id.category_name).size() == 3);
		server.stop();
	}

	/**
	 * Idling for a second lets the spinner's posted selection callback, and any work it posts
	 * within that time, run before the caller asserts.
	 */
	private static void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
