package com.b2s.mobile.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MapsIntegration {

	/**
	 * Utility method to open Google Maps and start route navigation to supplied
	 * lat/long coordinates.
	 * 
	 * @param lattitude
	 * @param longitude
	 * @param name
	 *            - Name of location
	 */
	public static void openNavigation(Context c, double lattitude,
			double longitude, String name) {
		// String.valueOf turns a double such as 40.5 into the text "40.5" before it goes into the
		// URL.
		openNavigation(c, String.valueOf(lattitude), String.valueOf(longitude),
				name);
	}

	/**
	 * Utility method to open Google Maps and start route navigation to supplied
	 * lat/long coordinates.
	 * 
	 * @param lattitude
	 * @param longitude
	 * @param name
	 *            - Name of location
	 */
	public static void openNavigation(Context c, String lattitude,
			String longitude, String name) {

		try {
			// Only the coordinates go into the daddr query. The name argument is not placed in the
			// URL.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("http://maps.google.com/maps?daddr=" + lattitude
							+ "," + longitude));
			c.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If no installed app handles the view intent, a short toast is shown instead of the
			// exception escaping.
			Toast msg = Toast
					.makeText(
							c,
							"Your phone does not have the ability to provide directions.",
							Toast.LENGTH_SHORT);
			msg.show();
		}

	}
}
