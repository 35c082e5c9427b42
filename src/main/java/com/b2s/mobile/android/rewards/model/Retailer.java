package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A retailer with an earn offer, read from the retailer search (rsr.srd) or detail (rdr.rd)
 * results, or filled from the featured Earn deal.
 */
public class Retailer implements Serializable {
	private static final String XID = "xid";
	private static final String SID = "sid";
	private static final String NAME = "nm";
	private static final String OFFER = "off";
	private static final String DISTANCE = "dist";
	private static final String ADDRESS = "addr";
	private static final String DETAILS = "dtl";
	private static final String LATITUDE = "la";
	private static final String LONGITUDE = "long";

	private String xid;
	private String sid;
	private String name;
	private String offer;
	private String distance;
	private String address;
	private String details;
	private double locationLat;
	private double locationLong;

	public Retailer() {
	}

	/**
	 * Fields whose keys are absent stay unset.
	 */
	public Retailer(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		this.xid = helper.getString(XID, this.xid);
		this.sid = helper.getString(SID, this.sid);
		this.name = helper.getString(NAME, this.name);
		this.offer = helper.getString(OFFER, this.offer);
		this.distance = helper.getString(DISTANCE, this.distance);
		this.address = helper.getString(ADDRESS, this.address);
		this.details = helper.getString(DETAILS, this.details);
		this.locationLat = json.optDouble(LATITUDE, this.locationLat);
		this.locationLong = json.optDouble(LONGITUDE, this.locationLong);
	}

	public String getXid() {
		return this.xid;
	}

	public void setXid(final String xid) {
		this.xid = xid;
	}

	/**
	 * @return the store id, sent as "stid" for the detail
	 */
	public String getSid() {
		return this.sid;
	}

	public void setSid(final String sid) {
		this.sid = sid;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the offer text
	 */
	public String getOffer() {
		return this.offer;
	}

	/**
	 * @return the distance from the search location, as text
	 */
	public String getDistance() {
		return this.distance;
	}

	/**
	 * @return the one-line address
	 */
	public String getAddress() {
		return this.address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	/**
	 * @return the address as shown in a list row; the address is already one display line
	 */
	public String getAddressDisplay() {
		return this.address;
	}

	/**
	 * @return the details text, filled by the detail call
	 */
	public String getDetails() {
		return this.details;
	}

	public void setDetails(final String details) {
		this.details = details;
	}

	public double getLocationLat() {
		return this.locationLat;
	}

	public void setLocationLat(final double locationLat) {
		this.locationLat = locationLat;
	}

	public double getLocationLong() {
		return this.locationLong;
	}

	public void setLocationLong(final double locationLong) {
		this.locationLong = locationLong;
	}
}
