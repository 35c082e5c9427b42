/*
 * Wraps android.util.Log so that each call writes to logcat only while
 * MobileRewards.globalBuildConfig reports developer mode; otherwise the call does nothing. The
 * mode is read again on every call, so a change takes effect from the next log call. The label
 * overloads join the label and the value into one message before logging.
 */
package com.b2s.mobile.android.util;

import com.b2s.mobile.android.rewards.MobileRewards;

import java.util.List;

import org.json.JSONObject;

public class Log {

	public static void i(String tag, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.i(tag, string);
		}
	}

	public static void e(String tag, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.e(tag, string);
		}
	}

	/**
	 * The exception goes to android.util.Log as its own argument, so its stack trace appears under
	 * the message.
	 */
	public static void e(String tag, String string, Exception e) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.e(tag, string, e);
		}
	}

	public static void d(String tag, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, string);
		}
	}

	public static void d(String tag, String string, Exception e) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, string, e);
		}
	}

	/**
	 * json.toString() runs only inside the developer-mode check, so a null json throws only in
	 * developer mode.
	 */
	public static void d(String tag, String label, JSONObject json) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, label + json.toString());
		}
	}

	public static void d(String tag, String label, List<?> list) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, label + list.toString());
		}
	}

	public static void d(String tag, String label, StringBuilder string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, label + string.toString());
		}
	}

	/**
	 * Java string concatenation turns the int into text, so d(tag, "count=", 3) writes "count=3".
	 */
	public static void d(String tag, String label, int num) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, label + num);
		}
	}

	/**
	 * A null string is concatenated as the text "null", so d(tag, "id=", null) writes "id=null".
	 */
	public static void d(String tag, String label, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.d(tag, label + string);
		}
	}

	public static void v(String tag, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.v(tag, string);
		}
	}

	public static void w(String tag, String string) {
		if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
			android.util.Log.w(tag, string);
		}
	}
}
