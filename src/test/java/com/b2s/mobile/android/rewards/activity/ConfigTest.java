package com.b2s.mobile.android.rewards.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.PersistenceManager;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.model.ApplicationSettings;
import com.galsavik.redeem.Harness;

/** Config (job 18): the chosen endpoint, logging and skip validation are stored and the network is rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void storesChoicesAndRebuildsNetwork() throws Exception {
		Harness.pointAtServer();
		Application app = RuntimeEnvironment.getApplication();
		// no screen starts Config: it is reached through its manifest entry
		Intent intent = new Intent().setComponent(new ComponentName(app, Config.class));
		assertNotNull(intent.resolveActivityInfo(app.getPackageManager(), 0));
		ActivityController<Config> controller = Robolectric.buildActivity(Config.class, intent).setup();
		Config config = controller.get();

		String endpoint = config.getResources().getStringArray(R.array.endpoints)[0];
		((Spinner) config.findViewById(R.id.endpoint_selection)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(endpoint, MobileRewards.data.getRestURL());
		config.findViewById(R.id.logging).performClick();
		config.findViewById(R.id.skip_validation).performClick();

		ApplicationSettings stored = new PersistenceManager(app.getFilesDir()).loadApplicationSettings();
		assertEquals("api.example", stored.getDomain());
		assertEquals(endpoint, stored.getDirectory());
		assertFalse(stored.isLogging());
		assertTrue(stored.isValidation());
		controller.destroy();
	}
}
