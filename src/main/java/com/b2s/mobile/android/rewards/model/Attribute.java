/*
 * Holds one product attribute's name and value, read once from JSON and fixed afterwards, as there
 * are no setters.
 */
package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One name/value attribute of a product (prd.atrs).
 */
public class Attribute implements Serializable {
	private static final String NAME = "nm";
	private static final String VALUE = "val";

	private String name;
	private String value;

	public Attribute(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		// The fields start null, so a missing key leaves that getter returning null.
		this.name = helper.getString(NAME, this.name);
		this.value = helper.getString(VALUE, this.value);
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
