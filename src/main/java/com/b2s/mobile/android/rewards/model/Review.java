/*
 * Holds one product review and reads it from and writes it to JSON with short keys. fromJSON
 * passes each field's current value as the fallback and parses the date from an RFC 3339 string
 * into a Date.
 */
package com.b2s.mobile.android.rewards.model;

import android.text.format.Time;
import android.util.TimeFormatException;

import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements Serializable, HasJSON {
	private static final String CONTENT = "cnt";
	private static final String RATING = "rt";
	private static final String SUBJECT = "sbj";
	private static final String USER = "un";
	private static final String DATE = "d";
	
	public String content;
	public int rating;
	public String subject;
	public String user;
	public Date date;
	
	public Review(final JSONObject json) {
		this.fromJSON(json);
	}
	
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONHelper helper = new JSONHelper(obj);
		
		helper.put(CONTENT, this.content);
		helper.put(RATING, this.rating);
		helper.put(SUBJECT, this.subject);
		helper.put(USER, this.user);
		if (this.date != null) {
			// The date is written only when set, using Date.toString.
			helper.put(DATE, this.date.toString());
		}
		
		return obj;
	}
	
	public void fromJSON(JSONObject json) {
		JSONHelper helper = new JSONHelper(json);
		
		this.content = helper.getString(CONTENT, this.content);
		this.rating = helper.getInt(RATING, this.rating);
		this.subject = helper.getString(SUBJECT, this.subject);
		this.user = helper.getString(USER, this.user);
		
		// The date from the JSON is in RFC 3339 format.
		if (!json.isNull(DATE)) {
			// A missing, non-string or malformed date leaves date unchanged; toMillis(true)
			// converts while ignoring the Time's daylight-saving flag.
			try {
				Time t = new Time();
				t.parse3339(json.getString(DATE));
				this.date = new Date(t.toMillis(true));
			} catch (JSONException jsone) {
			} catch (TimeFormatException tfe) {
			}
		}
	}
}
