/*
 * Shows the terms-of-use dialog built from text in an app asset, either as a gate the user must
 * accept or as a read-only view. Both public entry points store the asset name in a shared static
 * field that loadEULA reads later, so the name is always set before show runs. In gate mode,
 * accepting records the agreement in LocalPreferences and notifies the activity through
 * EULAAgreed. Declining or cancelling clears the agreement and exits the process.
 */
package com.b2s.mobile.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.b2s.mobile.android.analytics.Analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EULA {
	/** Called interface when user agrees. */
	public interface EULAAgreed {
		public void onEULAAgreed();
	}

	/**
	 * Holds the asset name between a public entry point and loadEULA; each call overwrites it, so
	 * a later call changes which file is read.
	 */
	private static String eulaFileName = "";

	public static boolean showEULAIfNeeded(String eulaFileName, final Activity callingActivity) {

		EULA.eulaFileName = eulaFileName;

		// The dialog opens only when a file name is given and the stored agreement is false or
		// absent, since the fallback is false. Once the user has accepted, the method returns
		// false and shows nothing.
		boolean result = (eulaFileName != null && !LocalPreferences.getBooleanPref(LocalPreferences.EULA_AGREED, false));
		if (result) {
			EULA.show(callingActivity, true);
			Analytics.eulaPageView().run();

		}
		return result;
	}

	/**
	 * Opens the dialog whenever a name is given, whatever the stored agreement. Its only button
	 * besides Share is Ok, which changes no preference.
	 */
	public static boolean showEULADisplayOnly(String eulaFileName, final Activity callingActivity) {
		boolean result = false;
		EULA.eulaFileName = eulaFileName;

		if (eulaFileName != null) {
			EULA.show(callingActivity, false);
			result = true;
			Analytics.eulaPageView().run();

		}
		return result;
	}

	/**
	 * radioAccept picks the button set: true gives Accept, Decline and Share plus a cancel
	 * handler; false gives only Share and Ok. Every path returns false, so callers learn nothing
	 * from the result.
	 */
	private static boolean show(final Activity callingActivity, boolean radioAccept) {
		final CharSequence eulaText = loadEULA(callingActivity);

		final AlertDialog.Builder builder = new AlertDialog.Builder(callingActivity);

		builder.setTitle("Terms of Use");
		builder.setCancelable(true);

		if (radioAccept == true) {
			builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					accepted(callingActivity);
				}
			});
			builder.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shutdownApplication(callingActivity);
				}
			});
			builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareDocument(callingActivity, eulaText);
				}
			});
			// Cancelling with the back key counts as declining, so the gate cannot be left open
			// without an answer.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					shutdownApplication(callingActivity);
				}
			});
		} else {
			builder.setNeutralButton("Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareDocument(callingActivity, eulaText);
				}
			});
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
		}

		// loadEULA returns an empty string rather than null when the asset cannot be read, so the
		// dialog still opens, with an empty message.
		if (eulaText != null) {

			builder.setMessage(eulaText);
			AlertDialog dialog = builder.create();

			dialog.show();

			// The dialog's own buttons exist only after show(), so the neutral listener can be
			// replaced only at this point.
			if (radioAccept == true) {

				// Replace the neutral button's listener so sharing does not dismiss the dialog
				Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				neutralButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareDocument(callingActivity, eulaText);

					}
				});
			}

			return false;
		}

		return false;
	}

	/**
	 * Shares the EULA contents with other applications.
	 * 
	 * @param activity
	 *            the activity starting the share.
	 * @param eulaText
	 *            the content of the EULA.
	 */
	private static void shareDocument(Activity activity, CharSequence eulaText) {

		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		final PackageManager pm = activity.getApplicationContext().getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(activity.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			// pass on
		}

		// When the package lookup fails, the subject becomes "(unknown) Terms of Use".
		final String title = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "(unknown)");

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title + (" Terms of Use"));
		sendIntent.putExtra(Intent.EXTRA_TEXT, eulaText.toString());
		Log.d("MobileRewards", eulaText.toString());
		activity.startActivity(sendIntent);
	}

	/**
	 * Clears the agreement before exiting, so the gate appears again on the next launch.
	 */
	private static void shutdownApplication(Activity activity) {
		LocalPreferences.setPreference(LocalPreferences.EULA_AGREED, false);
		System.exit(0);
	}

	private static void accepted(Activity activity) {
		LocalPreferences.setPreference(LocalPreferences.EULA_AGREED, true);
		executeCallback(activity);
	}

	/**
	 * Activities that do not implement EULAAgreed still get the stored agreement but receive no
	 * callback.
	 */
	private static void executeCallback(Activity activity) {
		if (activity instanceof EULAAgreed) {
			((EULAAgreed) activity).onEULAAgreed();
		}
	}

	private static CharSequence loadEULA(Activity activity) {
		BufferedReader in = null;
		CharSequence eulaText;

		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(eulaFileName)));

			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// Each line gets a '\n' back, so the lines "a" and "b" become "a\nb\n" with a
				// trailing newline.
				buffer.append(line).append('\n');
			}
			eulaText = buffer;

		} catch (IOException e) {
			eulaText = "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
		return eulaText;
	}

}
