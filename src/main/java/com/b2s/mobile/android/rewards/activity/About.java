package com.b2s.mobile.android.rewards.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;

/**
 * Shows the application's version number and the server it talks to.
 *
 */
public final class About extends AuthenticatedActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished this activity, skip building the screen.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.about);

		// Determine the version number for the application and show the user
		int versionCode = -1;
		try {
			final PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		TextView versionView = (TextView)findViewById(R.id.about_version_number);
		versionView.setText(String.valueOf(versionCode));
		
		// Show which REST URL the application is using
		TextView serverView = (TextView)findViewById(R.id.about_server);
		serverView.setText(MobileRewards.globalApplicationConfig.getRestUrl());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing on this screen.
		return false; // we don't want a menu here
	}
}
