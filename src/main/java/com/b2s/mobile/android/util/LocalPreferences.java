/*
 * Reads and writes app settings in the default SharedPreferences through static methods. They all
 * depend on the Context stored by init. The int overloads turn a string resource id into the key,
 * then call the String-key versions. Each write commits on its own before returning.
 */
package com.b2s.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Central class for storing/removing app preferences
 *
 */
public class LocalPreferences {
	/**
	 * Every method dereferences this, so init must run before any other call.
	 */
	private static Context ctx;

	public static final String LAST_SD_CLEANUP_TIME = "LocalPreferences.LAST_SD_CLEANUP_TIME";
	public static final String PUSH_REGISTRATION_PROMPT = "LocalPreferences.PUSH_REGISTRATION_PROMPT";

	public static final String EULA_AGREED = "LocalPreferences.EULA_AGREED";
	public static final String PUSH_ENABLED = "LocalPreferences.PUSH_ENABLED";
	public static final String PUSH_LOCATION_ENABLED = "LocalPreferences.PUSH_LOCATION_ENABLED";

	public static final String LAST_LOGGED_IN_USER_NAME = "LocalPreferences.LAST_LOGGED_IN_USER";
	public static final String LAST_FI_SELECTED = "LocalPreferences.LAST_FI_SELECTED";
	/**
	 * The stored key is the string value, not the constant's name. Changing these strings orphans
	 * values already saved under the old key.
	 */
	public static final String LAST_BASE_CODE = "LocalPreferences.LAST_BASE_HASH";
	public static final String AUTH_TOKEN = "LocalPreferences.LAST_AUTH_CODE";
	public static final String AUTH_TOKEN_EXPIRATION = "LocalPreferences.LAST_TOKEN_EXPIRATION";

	public static void init(Context appCtx) {
		ctx = appCtx;
	}

	/**
	 * The id is a string resource whose text is used as the preference key.
	 */
	public static String getStringPref(int id) {
		return getStringPref(ctx.getString(id));
	}

	public static long getLongPref(int id) {
		return getLongPref(ctx.getString(id));
	}

	public static int getIntPref(int id) {
		return getIntPref(ctx.getString(id));
	}

	public static void setPreference(int id, String value) {

		String key = ctx.getString(id);
		setPreference(key, value);
	}

	public static void setPreference(int id, long value) {
		String key = ctx.getString(id);
		setPreference(key, value);
	}
	public static void setPreference(int id, int value) {
		String key = ctx.getString(id);
		setPreference(key, value);
	}

	public static void clearPref(int id) {
		clearPref(ctx.getString(id));
	}

	/**
	 * Removes each key in its own commit, so an exception part way through leaves the earlier keys
	 * already removed.
	 */
	public static void clearValues(int[] ids) {
		for (int id : ids) {
			clearPref(id);
		}
	}

	private static void clearPref(String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor e = prefs.edit();
		e.remove(key);
		// commit() writes synchronously, so the change is on disk when the method returns.
		e.commit();
	}

	public static void setPreference(String key, long value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor e = prefs.edit();
		e.putLong(key, value);
		e.commit();
	}

	public static void setPreference(String key, int value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor e = prefs.edit();
		e.putInt(key, value);
		e.commit();
	}

	public static void setPreference(String key, boolean value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(key, value);
		e.commit();
	}

	public static void setPreference(String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		SharedPreferences.Editor e = prefs.edit();
		e.putString(key, value);
		e.commit();
	}


	/**
	 * Returns 0 for a missing key, which callers cannot tell apart from a stored 0. Use the
	 * fallback overload to detect absence.
	 */
	public static int getIntPref(String key) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int ret;
		ret = prefs.getInt(key, 0);
		return ret;
	}

	public static int getIntPref(String key, int fallback) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		int ret;
		ret = prefs.getInt(key, fallback);
		return ret;
	}

	public static long getLongPref(String key) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long ret;
		ret = prefs.getLong(key, 0);
		return ret;
	}

	public static String getStringPref(String key) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String ret;
		// A missing key yields null.
		ret = prefs.getString(key, null);
		return ret;
	}

	/**
	 * Returns a boxed Boolean, which is never null here because the primitive fallback is always
	 * supplied.
	 */
	public static Boolean getBooleanPref(String key, boolean fallback) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Boolean ret;
		ret = prefs.getBoolean(key, fallback);
		return ret;
	}

}
