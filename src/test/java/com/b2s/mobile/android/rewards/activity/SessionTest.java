/*
 * Logs the test user in through the login form and checks that the home screen greets them and
 * shows their points balance.
 */
package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.b2s.mobile.android.rewards.R;
import com.galsavik.redeem.Harness;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void logsInToHome() throws Exception {
		LoginRegistration login = Harness.loginScreen();
		Harness.typeLogin(login, "alice", "alice123");
		NewHome home = Harness.next(login, NewHome.class);
		// The points text is empty until the balance arrives, so the test waits for it before
		// comparing the formatted value.
		Harness.waitFor("points", () -> ((TextView) home.findViewById(R.id.user_points)).getText().length() > 0);
		assertTrue(((TextView) home.findViewById(R.id.user_greeting)).getText().toString().contains("Alice"));
		assertEquals("50,000 Points", ((TextView) home.findViewById(R.id.user_points)).getText().toString());
	}
}
