package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One catalog category of a browse level (sr.pcats).
 */
public class Category implements Serializable {
	private static final String CATEGORY_ID = "nid";
	private static final String NAME = "nm";
	private static final String COUNT = "cnt";
	private static final String IMAGE_URL = "iu";

	private String categoryId;
	private String name;
	/**
	 * -1, the value when the key is absent, hides the count.
	 */
	private int count = -1;
	private String imageURL;

	public Category(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		this.categoryId = helper.getString(CATEGORY_ID, this.categoryId);
		this.name = helper.getString(NAME, this.name);
		this.count = helper.getInt(COUNT, this.count);
		// As in Product, a blank URL counts as none.
		String rawImageURL = helper.getString(IMAGE_URL, this.imageURL);
		if (rawImageURL != null && rawImageURL.trim().length() > 0) {
			this.imageURL = rawImageURL.trim();
		}
	}

	/**
	 * @return the id sent as "nid" to browse into this category
	 */
	public String getCategoryId() {
		return this.categoryId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @return the number of products in the category, or -1 when it is not to be shown
	 */
	public int getCount() {
		return this.count;
	}

	/**
	 * @return the image URL, or null when the category has no image
	 */
	public String getImageURL() {
		return this.imageURL;
	}
}
