package com.b2s.mobile.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.activity.LoginRegistration;
import com.b2s.mobile.android.rewards.activity.NewHome;
import com.galsavik.redeem.Harness;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.omniture.AppMeasurement;

/** Page views and events reach the provider picked by its code. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final GoogleAnalyticsTracker google = GoogleAnalyticsTracker.getInstance();

	/**
	 * A new process: a new LocalBroadcastManager (the kept one holds earlier tests' login screens)
	 * and nothing tracked yet.
	 */
	@Before
	@After
	public void newProcess() throws Exception {
		AppMeasurement.hits.clear();
		google.pageViews.clear();
		google.events.clear();
	}

	/** The provider a new process starts with, for the tests after this one. */
	@After
	public void noProvider() {
		Analytics.provider = new NoProvider();
	}

	/** GalsaVik's config picks no provider: a session leaves both services' stand-ins untouched. */
	@Test
	public void galsaVikTracksNothing() throws Exception {
		assertEquals(Analytics.PROVIDER_NONE, MobileRewards.globalApplicationConfig.getAnalyticsProvider());
		home();
		assertSame(NoProvider.class, Analytics.provider.getClass());
		assertTrue(AppMeasurement.hits.isEmpty());
		assertTrue(google.pageViews.isEmpty());
	}

	/** Omniture gets the screens' page views and the login event as hits. */
	@Test
	public void omnitureGetsTheScreensPageViews() throws Exception {
		Analytics.initTracking(Analytics.PROVIDER_OMNITURE_ANALYTICS, RuntimeEnvironment.getApplication());
		home();
		List<String> pages = new ArrayList<>();
		for (Map<String, String> hit : AppMeasurement.hits) {
			pages.add(hit.get("pageName"));
		}
		assertEquals(Arrays.asList("TYR:Login Screen", "TYR:Terms and Conditions", "TYR:Terms and Conditions:Accept",
				"TYR:Login Screen:Login Successful", "TYR:Home Screen"), pages);
		assertEquals("event24", AppMeasurement.hits.get(3).get("events"));
		assertEquals("TY:Rewards Portal", AppMeasurement.hits.get(4).get("channel"));
	}

	/** Google gets the pages and events tracked through the provider, until it is shut down. */
	@Test
	public void googleGetsPagesAndEvents() throws Exception {
		Analytics.initTracking(Analytics.PROVIDER_GOOGLE_ANALYTICS, RuntimeEnvironment.getApplication());
		Analytics.provider.trackPage("Home Screen", "1", null, null, null);
		Analytics.provider.trackEvent("Cart", "Add");
		// the screens' own page views are not among the ones GoogleAnalyticsProvider records
		Analytics.homePageView().run();
		assertEquals(Arrays.asList("Home Screen"), google.pageViews);
		assertEquals(Arrays.asList("Cart|Add||0"), google.events);
		Analytics.shutDown();
		assertNull(GoogleAnalyticsProvider.tracker);
	}

	private static NewHome home() throws Exception {
		NewHome home = Harness.home("alice", "alice123");
		// the page view Home queued on resuming
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}
}
