/*
 * Holds the featured earn deal's retailer name, address, offer, distance, two ids and coordinates,
 * and converts them to and from JSON. The constructor hands the object to fromJSON, and toJSON
 * writes the same keys back, so a saved deal can be rebuilt by the constructor.
 */
package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The featured earn deal sent with the login (auth.eauth) and kept inside the saved User.
 */
public class Earn implements Serializable, HasJSON {
	private static final String NAME = "nm";
	private static final String ADDRESS = "addr";
	private static final String OFFER = "off";
	private static final String DISTANCE = "dist";
	private static final String SID = "sid";
	private static final String XID = "xid";
	private static final String LATITUDE = "la";
	private static final String LONGITUDE = "long";

	private String name;
	private String address;
	private String offer;
	private String distance;
	private String sid;
	private String xid;
	private double locationLat;
	private double locationLong;

	/**
	 * Fields start as null or 0.0, so keys missing from this first read leave those defaults.
	 */
	public Earn(final JSONObject json) {
		this.fromJSON(json);
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONHelper helper = new JSONHelper(obj);

		helper.put(NAME, this.name);
		helper.put(ADDRESS, this.address);
		helper.put(OFFER, this.offer);
		helper.put(DISTANCE, this.distance);
		helper.put(SID, this.sid);
		helper.put(XID, this.xid);
		helper.put(LATITUDE, this.locationLat);
		helper.put(LONGITUDE, this.locationLong);

		return obj;
	}

	/**
	 * Every field keeps its current value when its key is absent.
	 */
	public void fromJSON(final JSONObject json) {
		// Calling this again on an existing deal merges: only keys present in json overwrite
		// fields.
		JSONHelper helper = new JSONHelper(json);

		this.name = helper.getString(NAME, this.name);
		this.address = helper.getString(ADDRESS, this.address);
		this.offer = helper.getString(OFFER, this.offer);
		this.distance = helper.getString(DISTANCE, this.distance);
		this.sid = helper.getString(SID, this.sid);
		this.xid = helper.getString(XID, this.xid);
		// The coordinates are read with JSONObject.optDouble directly; a missing or non-numeric
		// value keeps the current coordinate, so a first read without them leaves 0.0.
		this.locationLat = json.optDouble(LATITUDE, this.locationLat);
		this.locationLong = json.optDouble(LONGITUDE, this.locationLong);
	}

	/**
	 * @return the retailer name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the one-line retailer address
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * @return the offer text
	 */
	public String getOffer() {
		return this.offer;
	}

	/**
	 * @return the distance, as text
	 */
	public String getDistance() {
		return this.distance;
	}

	public String getSid() {
		return this.sid;
	}

	public String getXid() {
		return this.xid;
	}

	/**
	 * A value of 0.0 can be a sent coordinate or one never sent; nothing here tells the two apart.
	 */
	public double getLocationLat() {
		return this.locationLat;
	}

	public double getLocationLong() {
		return this.locationLong;
	}
}
