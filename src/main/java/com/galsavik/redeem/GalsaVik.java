package com.galsavik.redeem;

import android.app.Application;

import com.b2s.mobile.android.rewards.MobileRewards;

/**
 * A custom :Application: class is nessecary. This is where MobileRewards must be initialized
 * with custom configuration objects.
 * 
 * @note: there is no need to ever access this class directly.
 */
public class GalsaVik extends Application {
	
	@Override
	public void onCreate() {
		// This runs once per process, before any activity is created, so every screen finds
		// MobileRewards already configured with these objects.
		MobileRewards.initMobileRewards(this, new ApplicationConfig(), new RecentSearchHelper(), new UChooseBuildSettings());
		super.onCreate();
	}
}
