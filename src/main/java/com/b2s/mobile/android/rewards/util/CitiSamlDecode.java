package com.b2s.mobile.android.rewards.util;

import com.b2s.mobile.android.rewards.MobileRewards;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CitiSamlDecode enables decoding of the quickpoints payload returned for the SAML logins
 *
 */
public class CitiSamlDecode {
	/**
	 * Holds quick points data
	 */
	private long pointsValue;

	/**
	 * find value needed (pointsValue)
	 *
	 * @param payLoad The SAML payload.
	 */

	public CitiSamlDecode(String payLoad) {
		// Only the first argumentList entry is read. On any parse failure, such as a missing key
		// or an empty array, the balance stays 0.
		JSONObject jTempObject;
		try {
			jTempObject = new JSONObject(payLoad);
			JSONArray array = jTempObject.getJSONArray("argumentList");
			JSONObject jObj = array.getJSONObject(0);
			pointsValue = jObj.getLong("PointsBal");
		} catch (JSONException e) {
			if (MobileRewards.globalBuildConfig.isDeveloperMode()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * returns the value needed.
	 *
	 * @return the quick points balance
	 *
	 */
	public long getQuickPoints() {
		return pointsValue;
	}

}
