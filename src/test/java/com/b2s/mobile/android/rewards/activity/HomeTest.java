/*
 * Robolectric tests check the Home screen's content for two accounts, where its options menu
 * leads, and the banner it shows while the network is down. Menus are built on a RoboMenu through
 * onPrepareOptionsMenu. select asserts that an item was handled and returns the intent the screen
 * started, taken from the shadow's queue so each call sees only its own. Screens are destroyed
 * after every test so none outlive it.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.b2s.mobile.android.rewards.R;
import com.galsavik.redeem.Harness;

/** Home and the network-down banner. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {


	@After
	public void destroyScreens() {
		Harness.destroyScreens();
	}

	@Test
	public void homeShowsGreetingPointsMessageAndHidesEarnForBob() throws Exception {
		NewHome home = Harness.home("bob", "bob123");
		assertEquals("Hello Bob Baker,", Harness.text(home, R.id.user_greeting));
		// The balance is shown with a grouping separator, so 3000 reads as 3,000 Points.
		assertEquals("3,000 Points", Harness.text(home, R.id.user_points));
		assertTrue(home.findViewById(R.id.motd_container).isShown());
		assertEquals("Double points on gift cards this week.", Harness.text(home, R.id.motd));
		// The earn button is hidden for this account but shown for the account in
		// menuReachesItsScreens.
		assertEquals(View.GONE, home.findViewById(R.id.home_earn_button).getVisibility());
	}

	@Test
	public void menuReachesItsScreens() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		assertTrue(home.findViewById(R.id.home_earn_button).isShown());
		Menu menu = menu(home);
		// Home leaves out its own menu entry, and item returns null when no title matches.
		assertNull(item(menu, "Home"));

		assertEquals(Browse.class.getName(), select(home, menu, "Browse").getComponent().getClassName());
		Intent logout = select(home, menu, "Log Out");
		assertEquals(LoginRegistration.class.getName(), logout.getComponent().getClassName());
		// Log Out returns to the login screen with an action ending in LOGOUT rather than with a
		// plain start.
		assertTrue(logout.getAction().endsWith("LoginRegistration.LOGOUT"));
		// the back camera is probed once per process, by the first screen of the run: either answer may come
		Intent scan = select(home, menu, "Scan");
		assertTrue(scan != null ? "com.google.zxing.client.android.galsavik.SCAN".equals(scan.getAction())
				: ShadowToast.getTextOfLatestToast().startsWith("You are not able to scan"));
		// Search opens the system search dialog (no activity of its own), which Robolectric does not show
		assertNull(select(home, menu, "Search"));

		Intent accountIntent = select(home, menu, "Account");
		assertEquals(Account.class.getName(), accountIntent.getComponent().getClassName());
		Account account = Harness.start(Account.class, accountIntent);
		Intent back = select(account, menu(account), "Home");
		assertEquals(NewHome.class.getName(), back.getComponent().getClassName());
		// Home from Account brings the existing Home to the top and clears the screens above it,
		// instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
	}

	@Test
	public void networkDownBannerShowsAndHides() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored after the outage is simulated.
		NetworkInfo up = connectivity.getActiveNetworkInfo();

		// A null active network plus a CONNECTIVITY_ACTION broadcast reads as no connection; the
		// wait allows the frame to be absent until the broadcast is handled.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.waitFor("the banner", () -> home.findViewById(R.id.network_down_frame) != null
				&& home.findViewById(R.id.network_down_frame).isShown());

		shadowOf(connectivity).setActiveNetworkInfo(up);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.waitFor("the banner to go", () -> !home.findViewById(R.id.network_down_frame).isShown());
	}

	private static Menu menu(AuthenticatedActivity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// contentEquals compares the String with the item's CharSequence title by content,
			// whatever type the title has.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Selects the menu item and returns the activity it starts. */
	private static Intent select(AuthenticatedActivity screen, Menu menu, String title) {
		// onOptionsItemSelected must report the item as handled. getNextStartedActivity removes
		// the intent it returns and gives null when nothing was started.
		assertTrue(screen.onOptionsItemSelected(item(menu, title)));
		return shadowOf(screen).getNextStartedActivity();
	}
}
