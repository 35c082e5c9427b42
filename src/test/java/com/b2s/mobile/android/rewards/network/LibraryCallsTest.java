package com.b2s.mobile.android.rewards.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.b2s.mobile.android.rewards.APIController;
import com.b2s.mobile.android.rewards.ApplicationConfig;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.activity.LoginRegistration;
import com.b2s.mobile.android.rewards.activity.NewHome;
import com.b2s.mobile.android.rewards.model.FinancialInstitution;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.rewards.util.CitiSamlDecode;
import com.b2s.mobile.android.util.LocalPreferences;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.RecentSearchHelper;
import com.galsavik.redeem.UChooseBuildSettings;

/** The library calls no GalsaVik screen makes, each doing its work when called. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	/**
	 * A new process has a new LocalBroadcastManager: the one kept from an earlier test still holds
	 * the receiver of that test's login screen, which is never destroyed, and takes its updates.
	 */
	/** The institutions a new process starts with, for the tests after this one. */
	@After
	public void noInstitutions() {
		MobileRewards.setFinancialInstitutions(new ArrayList<FinancialInstitution>(1));
	}

	/**
	 * After a login: fetchProductPrice, the points refresh, the SAML points, loginSSO and
	 * condensedRegistration.
	 */
	@Test
	public void pricePointsAndSingleSignOn() throws Exception {
		LoginRegistration login = Harness.loginScreen();
		Harness.typeLogin(login, "alice", "alice123");
		Harness.next(login, NewHome.class);

		Product product = MobileRewards.data.fetchProductPrice(new Product("1002", 0));
		assertEquals(6500, product.price);
		assertEquals("Usually ships within 3 business days", product.availability);

		List<Integer> answers = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(msg.what);
			}
		};
		MobileRewards.currentUser.setBalance(0);
		APIController.resetPointsCheck();
		APIController.resetAPICheck();
		APIController.runAllNeededChecks(RuntimeEnvironment.getApplication(), MobileRewards.versionCode, handler,
				MobileRewards.currentUser);
		Harness.waitFor("the version and the points",
				() -> answers.size() == 1 && MobileRewards.currentUser.getBalance() > 0);
		assertEquals(APIController.VERSION_OK, (int) answers.get(0));
		assertEquals(Harness.server().getPoints("alice"), MobileRewards.currentUser.getBalance());

		assertEquals(12500, new CitiSamlDecode("{\"argumentList\": [{\"PointsBal\": 12500}]}").getQuickPoints());
		assertEquals(0, new CitiSamlDecode("{\"argumentList\": []}").getQuickPoints());

		NetworkData.LoginSSOParams params = new NetworkData.LoginSSOParams();
		assertEquals(NetworkData.AUTH_ERROR, MobileRewards.data.loginSSO("SAML-NOBODY", params));
		assertEquals(NetworkData.SUCCESS, MobileRewards.data.loginSSO("SAML-ALICE", params));
		assertEquals("alice", MobileRewards.currentUser.getLogin());
		// known to the single sign-on, not registered yet: the condensed registration registers it
		assertEquals(NetworkData.CONDENSED_REGISTRATION, MobileRewards.data.loginSSO("SAML-M5001", params));
		assertEquals("M5001", params.memberID);
		assertFalse(MobileRewards.data.condensedRegistration("M5002", "m5002@example.com", "mobile"));
		assertTrue(MobileRewards.data.condensedRegistration(params.memberID, "m5001@example.com", "mobile"));
		assertEquals(NetworkData.SUCCESS, MobileRewards.data.loginSSO("SAML-M5001", params));
		assertEquals("M5001", MobileRewards.currentUser.getLogin());
	}

	/** fetchFI, and the institution spinner on login with a config that offers institutions. */
	@Test
	public void institutionsOnLogin() throws Exception {
		Harness.pointAtServer();
		MobileRewards.initMobileRewards(RuntimeEnvironment.getApplication(), new InstitutionsConfig(), new RecentSearchHelper(),
				new UChooseBuildSettings());
		List<FinancialInstitution> institutions = MobileRewards.data.fetchFI("FSV");
		assertEquals(2, institutions.size());
		assertEquals("101", institutions.get(0).getArea_id());
		assertTrue(MobileRewards.data.fetchFI("NONE").isEmpty());

		LoginRegistration login = Harness.launch();
		Harness.waitFor("the login form",
				() -> login.findViewById(R.id.login_frame) != null && login.findViewById(R.id.login_frame).isShown());
		Spinner spinner = login.findViewById(R.id.financialInstitution);
		assertTrue(spinner.isShown());
		assertEquals(2, spinner.getCount());
		assertEquals("Valley Federal Credit Union", spinner.getItemAtPosition(1).toString());
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("102", LocalPreferences.getStringPref("LocalPreferences.LAST_FI_SELECTED"));
		Harness.typeLogin(login, "alice", "alice123");
		Harness.next(login, NewHome.class);
	}

	/** A program's config that offers its financial institutions at login. */
	private static final class InstitutionsConfig extends ApplicationConfig {
		@Override
		public boolean isConfiguredForAlternativeFinancialInstitutions() {
			return true;
		}
	}
}
