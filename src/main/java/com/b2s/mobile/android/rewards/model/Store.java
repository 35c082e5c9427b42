package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store where products can be picked up, read from the store search results (sr.strs) or from a
 * product's "str". It travels in Intents and is kept inside Product and OrderInfo.
 */
public class Store implements Serializable, HasJSON {
	private static final String STORE_ID = "stid";
	private static final String NAME = "nm";
	private static final String ADDRESS_STREET = "addr1";
	private static final String CITY = "city";
	private static final String STATE = "st";
	private static final String ZIP = "z5";
	private static final String PHONE = "ph";
	private static final String HOURS = "hrs";
	private static final String LATITUDE = "la";
	private static final String LONGITUDE = "long";
	private static final String DISTANCE = "dist";
	private static final String AVAILABLE_SKUS = "skus";

	private static final String NEWLINE = "\n";

	public String storeName;
	/**
	 * Distance from the search location in miles, as text ready for display, e.g. "2.4".
	 */
	public String distanceMiles;
	/**
	 * Ids of the searched products this store has. Null when the search carried no availability,
	 * which hides the availability display.
	 */
	public List<String> availableSkus;

	private String storeId;
	private String addressStreet;
	private String city;
	private String state;
	private String zip;
	private String phone;
	private String hours;
	private String latitude;
	private String longitude;

	public Store(final JSONObject json) {
		this.fromJSON(json);
	}

	/**
	 * Writes every field; the result can go back into the JSON constructor. An empty sku list is
	 * written as an empty array so it does not come back as null.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONHelper helper = new JSONHelper(obj);

		helper.put(STORE_ID, this.storeId);
		helper.put(NAME, this.storeName);
		helper.put(ADDRESS_STREET, this.addressStreet);
		helper.put(CITY, this.city);
		helper.put(STATE, this.state);
		helper.put(ZIP, this.zip);
		helper.put(PHONE, this.phone);
		helper.put(HOURS, this.hours);
		helper.put(LATITUDE, this.latitude);
		helper.put(LONGITUDE, this.longitude);
		helper.put(DISTANCE, this.distanceMiles);
		if (this.availableSkus != null) {
			try {
				obj.put(AVAILABLE_SKUS, new JSONArray(this.availableSkus));
			} catch (JSONException e) {
			}
		}

		return obj;
	}

	/**
	 * Every field keeps its current value when its key is absent.
	 */
	public void fromJSON(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		this.storeId = helper.getString(STORE_ID, this.storeId);
		this.storeName = helper.getString(NAME, this.storeName);
		this.addressStreet = helper.getString(ADDRESS_STREET, this.addressStreet);
		this.city = helper.getString(CITY, this.city);
		this.state = helper.getString(STATE, this.state);
		this.zip = helper.getString(ZIP, this.zip);
		this.phone = helper.getString(PHONE, this.phone);
		this.hours = helper.getString(HOURS, this.hours);
		this.latitude = helper.getString(LATITUDE, this.latitude);
		this.longitude = helper.getString(LONGITUDE, this.longitude);
		this.distanceMiles = helper.getString(DISTANCE, this.distanceMiles);
		if (!json.isNull(AVAILABLE_SKUS)) {
			this.availableSkus = helper.getStringList(AVAILABLE_SKUS);
		}
	}

	/**
	 * @return true if the store has the product with this id.
	 */
	public boolean isAvailable(final String productId) {
		return this.availableSkus != null && this.availableSkus.contains(productId);
	}

	/**
	 * @return true only if the store has every product in the list.
	 */
	public boolean isAvailable(final List<String> productIds) {
		if (this.availableSkus == null) {
			return false;
		}
		return this.availableSkus.containsAll(productIds);
	}

	/**
	 * @return true if the store has none of the searched products.
	 */
	public boolean isNoProductAvailable() {
		return this.availableSkus == null || this.availableSkus.isEmpty();
	}

	public String getStoreId() {
		return this.storeId;
	}

	public String getName() {
		return this.storeName;
	}

	public String getAddressStreet() {
		return this.addressStreet;
	}

	/**
	 * @return the second address line, e.g. "Springfield, IL 62701"
	 */
	public String getAddressCityStateZip() {
		return this.city + ", " + this.state + " " + this.zip;
	}

	/**
	 * @return street, then city, state and zip on the next line
	 */
	public String getAddressDisplay() {
		return this.addressStreet + NEWLINE + getAddressCityStateZip();
	}

	public String getPhone() {
		return this.phone;
	}

	public String getHours() {
		return this.hours;
	}

	/**
	 * @return latitude in decimal degrees, as text
	 */
	public String getLatitude() {
		return this.latitude;
	}

	/**
	 * @return longitude in decimal degrees, as text
	 */
	public String getLongitude() {
		return this.longitude;
	}

	/**
	 * @return name, address and phone, one per line, for the order confirmation
	 */
	public String getStoreDisplay() {
		return this.storeName + NEWLINE + getAddressDisplay() + NEWLINE + this.phone;
	}

	/**
	 * @return name and street on one line, for a cart row
	 */
	public String getStoreShortDisplay() {
		return this.storeName + ", " + this.addressStreet;
	}
}
