/*
 * Stand-in for com.omniture.AppMeasurement, Omniture's (Adobe SiteCatalyst) measurement library for
 * Android, which cannot be had. Written from its one caller here, OmnitureAnalyticsProvider, with
 * only the fields and methods it uses. Nothing is sent: each track() keeps the variables that are
 * set as one hit in AppMeasurement.hits and writes it to android.util.Log.
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A page-tagging tracker: the caller sets the public variables of a hit and calls track().
 */
public class AppMeasurement {
	private static final String TAG = "AppMeasurement";

	/**
	 * Every hit tracked by any instance, oldest first: the name and value of each variable that was
	 * set (not null), plus the context data passed to track(Hashtable).
	 */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	// Settings: kept by clearVars and not part of a hit.
	/** The report suite the hits belong to. */
	public String account;
	/** The host the hits would go to. */
	public String trackingServer;
	/** Whether the hits would go over https. */
	public boolean ssl;
	/** Whether each hit is also written to the log at debug level; otherwise at verbose. */
	public boolean debugTracking;

	// Variables of a hit: cleared by clearVars.
	/** Page name. */
	public String pageName;
	/** Site section. */
	public String channel;
	/** Comma-separated events. */
	public String events;
	/** Products string. */
	public String products;
	/** Order id of a purchase. */
	public String purchaseID;
	/** State of the shipping address. */
	public String state;
	/** Zip code. */
	public String zip;
	/** Hierarchy variable 1. */
	public String hier1;
	/** Traffic variables. */
	public String prop1, prop2, prop3, prop4, prop5, prop6, prop7, prop8, prop12, prop16, prop19;
	/** Conversion variables. */
	public String eVar1, eVar2, eVar4, eVar5, eVar13, eVar14, eVar30, eVar43, eVar54, eVar57, eVar58, eVar71;

	/**
	 * Makes a tracker for the given application.
	 */
	public AppMeasurement(Application application) {
	}

	/**
	 * Clears every variable of a hit; the settings stay.
	 */
	public void clearVars() {
		try {
			for (Field field : hitFields()) {
				field.set(this, null);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tracks a hit of the variables that are set.
	 */
	public void track() {
		track(null);
	}

	/**
	 * Tracks a hit of the variables that are set and the given context data.
	 */
	public void track(Hashtable<String, String> contextData) {
		Map<String, String> hit = new TreeMap<String, String>();
		try {
			for (Field field : hitFields()) {
				Object value = field.get(this);
				if (value != null) {
					hit.put(field.getName(), (String) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		if (contextData != null) {
			hit.putAll(contextData);
		}
		hits.add(hit);
		String line = "track " + account + " @ " + trackingServer + (ssl ? " (ssl) " : " ") + hit;
		if (debugTracking) {
			Log.d(TAG, line);
		} else {
			Log.v(TAG, line);
		}
	}

	/** The public String instance fields other than the settings account and trackingServer. */
	private static List<Field> hitFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : AppMeasurement.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
					&& !field.getName().equals("account") && !field.getName().equals("trackingServer")) {
				fields.add(field);
			}
		}
		return fields;
	}
}
