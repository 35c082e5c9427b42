package com.b2s.mobile.android.rewards.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;

/**
 * Lists the app's other information: About, the terms and conditions (onTermsConditions, inherited)
 * and a feedback mail to the configured support address.
 */
public final class MoreInformation extends AuthenticatedActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished this activity, skip building the screen.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.more_information);
	}

	/**
	 * Opens the About screen.
	 * @param v the button
	 */
	public void onAbout(View v) {
		startActivity(new Intent(this, About.class));
	}

	/**
	 * Starts a mail to the config's support address, with its support subject.
	 * @param v the button
	 */
	public void onFeedback(View v) {
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:" + MobileRewards.globalApplicationConfig.getSupportEmail()));
		intent.putExtra(Intent.EXTRA_SUBJECT, MobileRewards.globalApplicationConfig.getSupportSubject());
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// As MapsIntegration does: with no app to take the intent, the user is told and the
			// screen stays up.
			Toast.makeText(this, "Your phone does not have a mail app to send feedback.", Toast.LENGTH_SHORT).show();
		}
	}
}
