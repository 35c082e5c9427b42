package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.galsavik.redeem.Harness;
import com.galsavik.redeem.RecentSearchProvider;

/** Account, the documents and More information. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final Uri SUGGESTIONS = Uri.parse("content://" + RecentSearchProvider.AUTHORITY + "/suggestions");

	/**
	 * A new process has a new LocalBroadcastManager: the one kept from an earlier test still holds
	 * the receiver of that test's login screen, which is never destroyed, and takes its updates.
	 */
	/** Balance and address, the EULA read-only, search history cleared, no push toggles. */
	@Test
	public void accountShowsBalanceEulaAndClearsHistory() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		MobileRewards.globalSearchHelper.saveSearch(home, "headphones");
		Harness.waitFor("the saved search", () -> suggestions() == 1);
		home.onAccount(null);
		Account account = Harness.next(home, Account.class);
		assertEquals("Alice Archer", Harness.text(account, R.id.account_name));
		assertEquals(String.format("%,d", Harness.server().getPoints("alice")), Harness.text(account, R.id.account_balance));
		assertEquals("Points", Harness.text(account, R.id.account_balance_unit));
		assertTrue(Harness.text(account, R.id.account_shipping_address).startsWith("350 W 31st St\nApt 4B"));
		assertFalse(account.findViewById(R.id.account_profile_address_error).isShown());
		assertFalse(account.findViewById(R.id.account_profile_email_error).isShown());
		// GalsaVik's config does not enable push
		assertFalse(account.findViewById(R.id.account_inbox_button).isShown());
		assertFalse(account.findViewById(R.id.account_notification_checkbox).isShown());
		assertFalse(account.findViewById(R.id.account_location_checkbox).isShown());

		account.findViewById(R.id.account_clear_search_button).performClick();
		assertEquals(0, suggestions());
		assertEquals("Your search history has been cleared.", ShadowToast.getTextOfLatestToast());

		account.onEULA(null);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(eula).getMessage().toString().startsWith("END USER LICENSE AGREEMENT"));
		assertFalse(eula.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		assertEquals("Ok", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	/**
	 * Carol's invalid email is warned of, and the warning opens to its full text; erin's
	 * address without a city is warned of on Home and in Account.
	 */
	@Test
	public void accountWarnsOfInvalidEmailAndAddress() throws Exception {
		NewHome home = Harness.home("carol", "carol123");
		home.onAccount(null);
		Account account = Harness.next(home, Account.class);
		assertTrue(account.findViewById(R.id.account_profile_email_error).isShown());
		assertFalse(account.findViewById(R.id.account_profile_address_error).isShown());
		TextView warning = account.findViewById(R.id.account_profile_email_error_text);
		assertEquals(3, warning.getMaxLines());
		account.findViewById(R.id.account_profile_email_error).performClick();
		assertEquals(Integer.MAX_VALUE, warning.getMaxLines());
		assertFalse(account.findViewById(R.id.row_tick_email).isShown());

		account.onLogout(null);
		LoginRegistration login = Harness.next(account, LoginRegistration.class);
		Harness.waitForForm(login);
		Harness.typeLogin(login, "erin", "erin123");
		NewHome erin = Harness.next(login, NewHome.class);
		assertTrue(Harness.text(erin, R.id.motd).startsWith(erin.getString(R.string.profile_error_address)));
		erin.onAccount(null);
		Account erinsAccount = Harness.next(erin, Account.class);
		assertTrue(erinsAccount.findViewById(R.id.account_profile_address_error).isShown());
		assertFalse(erinsAccount.findViewById(R.id.account_profile_email_error).isShown());
	}

	/** The terms from the login screen, the shipping and in-store FAQs from checkout. */
	@Test
	public void documentsFromLoginAndCheckout() throws Exception {
		LoginRegistration login = Harness.loginScreen();
		login.onTerms(null);
		assertDocument(Harness.next(login, ShippingFAQ.class), "terms_and_conditions.html");

		Harness.typeLogin(login, "bob", "bob123");
		NewHome home = Harness.next(login, NewHome.class);
		home.startActivity(MobileRewards.globalApplicationConfig.getCheckoutIntent(home));
		CheckoutFlex checkout = Harness.next(home, CheckoutFlex.class);
		checkout.onShippingFAQ(null);
		assertDocument(Harness.next(checkout, ShippingFAQ.class), "faq_shipping.html");
		checkout.onInStoreFAQ(null);
		assertDocument(Harness.next(checkout, ShippingFAQ.class), "faq_isp.html");
	}

	/** Home's More Info, and its buttons to About, the terms and a feedback mail. */
	@Test
	public void moreInformationButtons() throws Exception {
		NewHome home = Harness.home("bob", "bob123");
		home.onMoreInfo(null);
		MoreInformation more = Harness.next(home, MoreInformation.class);

		more.findViewById(R.id.more_info_about_button).performClick();
		About about = Harness.next(more, About.class);
		assertEquals("1", Harness.text(about, R.id.about_version_number));
		assertEquals(MobileRewards.globalApplicationConfig.getRestUrl(), Harness.text(about, R.id.about_server));

		more.findViewById(R.id.more_info_terms_button).performClick();
		assertDocument(Harness.next(more, ShippingFAQ.class), "terms_and_conditions.html");

		more.findViewById(R.id.more_info_feedback_button).performClick();
		Intent mail = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertEquals("Rewards Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// a device with no mail app
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		more.findViewById(R.id.more_info_feedback_button).performClick();
		assertEquals("Your phone does not have a mail app to send feedback.", ShadowToast.getTextOfLatestToast());
		assertFalse(more.isFinishing());
	}

	/** The document screen loaded the asset page, and the page is there. */
	private static void assertDocument(ShippingFAQ document, String asset) throws Exception {
		assertFalse(document.isFinishing());
		WebView web = (WebView) ((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		document.getAssets().open(asset).close();
	}

	private static int suggestions() {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SUGGESTIONS, null, null, null, null)) {
			return cursor.getCount();
		}
	}

}
