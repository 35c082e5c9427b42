package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import org.json.JSONObject;

/**
 * A financial institution the user can log in through (subsites.fi), offered in the login
 * spinner.
 */
public class FinancialInstitution {
	private static final String AREA_ID = "areaid";
	private static final String NAME = "nm";

	private String areaId;
	private String name;

	public FinancialInstitution(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		this.areaId = helper.getString(AREA_ID, this.areaId);
		this.name = helper.getString(NAME, this.name);
	}

	/**
	 * @return the id sent as "areaid" with the login
	 */
	public String getArea_id() {
		return this.areaId;
	}

	/**
	 * @return the name, which the spinner shows
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
