package com.b2s.mobile.android.util;

import com.b2s.mobile.android.rewards.model.HasJSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSONObject. The put methods never throw and skip null or empty values; the static
 * getters return null, 0 or an empty result instead of throwing.
 */
public class JSONHelper {

	private final JSONObject json;

	public JSONHelper(JSONObject json) {
		this.json = json;
	}



	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, String value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, String value) {
		// A null value leaves the key as it was: absent, or still holding its old value.
		if (value != null) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
				/* ignore */
			}
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, boolean value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, boolean value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
                /* ignore */
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, double value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, double value) {
		// org.json rejects NaN and infinite values; that exception is ignored, so the key is left
		// unchanged.
		try {
			json.put(key, value);
		} catch (JSONException e) {
                /* ignore */
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, long value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, long value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
                /* ignore */
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, int value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
                /* ignore */
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, float value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, float value) {
		try {
			// The float is widened first, so 0.1f is stored as 0.10000000149011612.
			json.put(key, (double) value);
		} catch (JSONException e) {
                /* ignore */
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, JSONArray value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, JSONArray value) {
		// Empty arrays are skipped like null ones, so an empty collection never creates the key.
		if (value != null && value.length() > 0) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
                /* ignore */
			}
		}
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public void put(String key, JSONObject value) {
		put(json, key, value);
	}

	/**
	 * Add the key/value to the JSONObject
	 * 
	 * @param key
	 *            the key to add to the JSONObject
	 * @param value
	 *            value for the specified key
	 */
	public static void put(final JSONObject json, String key, JSONObject value) {
		// Empty objects are skipped as well, so {} is never written.
		if (value != null && value.length() > 0) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
                /* ignore */
			}
		}
	}

	/**
	 * Read the string value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fallback
	 *            fallback object if no value exists for the given key
	 * @return String value of the key OR the fallback object
	 */
	public String getString(String key, String fallback) {
		return json.optString(key, fallback);
	}

	/**
	 * Read the string value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return String value of the key OR null
	 */
	public static String getString(final JSONObject json, String key) {

		final String fail = null;

		// isNull is true both for a missing key and for a JSON null, and both yield null.
		if (!json.isNull(key)) {
			String stringValue;
			try {
				stringValue = json.getString(key);
				return stringValue;
			} catch (JSONException e) {
				return fail;
			}
		}
		return fail;
	}

	/**
	 * Read the integer value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fallback
	 *            fallback object if no value exists for the given key
	 * @return Integer value of the key OR the fallback object
	 */
	public int getInt(String key, int fallback) {
		return json.optInt(key, fallback);
	}

	/**
	 * Read the integer value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return Integer value of the key OR 0
	 */
	public static int getInt(final JSONObject json, String key) {
		// A stored 0 and a missing key both return 0; the overload taking fail can tell them
		// apart.
		final int fail = 0;

		if (!json.isNull(key)) {
			int intValue;
			try {
				// getInt coerces, so "7" returns 7 and 3.9 returns 3; non-numeric text returns
				// fail.
				intValue = json.getInt(key);
				return intValue;
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return fail;
	}

	/**
	 * Read the integer value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fail
	 *            value returned if the key has no readable integer
	 * @return Integer value of the key OR fail
	 */
	public static int getInt(final JSONObject json, String key, int fail) {

		if (!json.isNull(key)) {
			int intValue;
			try {
				intValue = json.getInt(key);
				return intValue;
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return fail;
	}

	/**
	 * Read the float value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fallback
	 *            fallback object if no value exists for the given key
	 * @return Float value of the key OR the provided fallback
	 */
	public float getFloat(String key, float fallback) {
		// The double is narrowed to float and keeps only about seven significant digits.
		return (float) json.optDouble(key, fallback);
	}

	/**
	 * Read the float value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return Float value of the key OR 0
	 */
	public static float getFloat(final JSONObject json, String key) {
		final float fail = 0.0f;

		if (!json.isNull(key)) {
			float floatValue;
			try {
				float tempFloat = (float) json.getDouble(key);
				floatValue = tempFloat;
				return floatValue;
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return fail;
	}

	/**
	 * Read the long value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fallback
	 *            fallback object
	 * @return Long value of the key if it exists OR the fallback Long value
	 */
	public long getLong(String key, long fallback) {
		return json.optLong(key, fallback);
	}

	/**
	 * Read the long value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return Long value of the key if it exists OR 0
	 */
	public static long getLong(final JSONObject json, String key) {
		final long fail = 0;

		if (!json.isNull(key)) {
			long longValue;
			try {
				longValue = json.getLong(key);
				return longValue;
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return fail;
	}

	/**
	 * Read the boolean value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @param fallback
	 *            fallback object
	 * @return Boolean value of the key if it exists OR the fallback boolean value
	 */
	public boolean getBoolean(String key, boolean fallback) {

		return json.optBoolean(key, fallback);
	}

	/**
	 * Read the JSONObject value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return JSONObject value for the key if it exists OR null
	 */
	public JSONObject getJSONObject(String key) {
		return getJSONObject(json, key);
	}

	/**
	 * Read the JSONObject value for the specified key
	 * 
	 * @param key
	 *            the key to lookup
	 * @return JSONObject value for the key if it exists OR null
	 */
	public static JSONObject getJSONObject(final JSONObject json, String key) {
		final JSONObject fail = null;

		// A value that is not an object, such as an array or a string, also yields null.
		if (!json.isNull(key)) {
			JSONObject objValue;
			try {
				objValue = json.getJSONObject(key);
				return objValue;
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return fail;
	}

	/**
	 * Convert an object to a JSONArray for containment in a JSONObject.
	 * 
	 * @param jObject
	 *            JSONObject to test if array is child of
	 * @param key
	 *            Name of array to fix
	 * @return the JSONArray specified by key OR a new, empty JSONArray.
	 */
	public static JSONArray JSONArrayFix(JSONObject jObject, String key) {
		JSONArray array = null;

		if (!jObject.isNull(key)) {
			Boolean needsConverting = false;

			try {
				array = jObject.getJSONArray(key);
			} catch (JSONException e) {
				needsConverting = true;

			}

			if (needsConverting) {
				JSONObject jChildObject;
				try {
					jChildObject = jObject.getJSONObject(key);
				} catch (JSONException e) {

					// Values that are neither array nor object, such as strings or numbers, give
					// an empty array.
					return new JSONArray();
				}

				array = new JSONArray();
				array.put(jChildObject);

			}
		} else {
			array = new JSONArray();
		}

		return array;
	}

	/**
	 * Returns fallback whenever the two-argument form throws, for example when the key is absent.
	 */
	public static JSONArray JSONArrayFixString(JSONObject jObject, String key, JSONArray fallback) {

		try {
			return JSONArrayFixString(jObject, key);
		} catch (JSONException e) {
			return fallback;
		}

	}

	/**
	 * Convert a string to a JSONArray for containment in a JSONObject. Throws JSONException if the value is neither
	 * an array nor a string.
	 * 
	 * @param jObject
	 *            JSONObject to test if array is child of
	 * @param key
	 *            Name of array to fix
	 * @return the JSONArray specified by key OR a new JSONArray holding its string value.
	 */
	public static JSONArray JSONArrayFixString(JSONObject jObject, String key) throws JSONException {
		JSONArray array = null;

		Boolean needsConverting = false;

		try {
			array = jObject.getJSONArray(key);
		} catch (JSONException e) {
			needsConverting = true;
		}

		if (needsConverting) {
			String jChildObject;
			// A missing key throws from here to the caller; any other non-array value becomes the
			// only element.
			jChildObject = jObject.getString(key);

			array = new JSONArray();
			array.put(jChildObject);

		}
		return array;
	}

	/**
	 * Takes a list of Strings and adds them to a json array. Json array is then returned IF array has more than 0 elements. Else,
	 * the function returns null.
	 * 
	 * @param list
	 *            List of Strings to add into a JSONArray
	 * @return JSONArray containing the Strings if list is > 0, null otherwise
	 */
	public static JSONArray getStringArray(List<String> list) {
		// Null or empty input returns null, not an empty array, so the JSONArray put skips the
		// key.
		JSONArray jList = null;

		if (list != null && list.size() > 0) {
			jList = new JSONArray();

			for (String B2SStringModel : list) {
				jList.put(B2SStringModel);
			}
		}

		return jList;
	}

	/**
	 * Convert an object to a List for containment in an array, this will convert a Object inside a JSONObject, or a JSONArray of
	 * Objects.
	 * 
	 * @param key
	 *            Name of array to fix
	 * @return the strings specified by key OR a new, empty List.
	 */
	public List<String> getStringList(String key) {
		return getStringList(json, key);

	}

	/**
	 * Convert an object to a List for containment in an array, this will convert a Object inside a JSONObject, or a JSONArray of
	 * Objects.
	 * 
	 * @param json
	 *            object to test if array is child of
	 * @param key
	 *            Name of array to fix
	 * @return the strings specified by key OR a new, empty List.
	 */
	public static List<String> getStringList(final JSONObject json, String key) {
		final List<String> listOfResponses = new ArrayList<String>();

		// Never returns null; a missing or null key gives an empty list.
		if (!json.isNull(key)) {
			JSONArray jChildArray;
			try {
				jChildArray = json.getJSONArray(key);
			} catch (JSONException e) {
				String possibleString;
				try {
					// A single value stored instead of an array becomes a one-element list.
					possibleString = json.getString(key);
					listOfResponses.add(possibleString);
					return listOfResponses;
				} catch (JSONException e1) {
                    /* ignore; invalid elements don't matter */
				}

				return listOfResponses;
			}

			// If an element cannot be read as a string, the ones before it are kept and the rest
			// dropped.
			try {
				final int total = jChildArray.length();

				for (int i = 0; i < total; i++) {
					final String childElement = jChildArray.getString(i);

					listOfResponses.add(childElement);
				}
			} catch (JSONException e) {
                /* ignore; invalid elements don't matter */
			}
		}
		return listOfResponses;
	}

	/**
	 * Always returns an array, empty for a null or empty collection; elements keep the
	 * collection's iteration order.
	 */
	public static JSONArray getJSONArray(final Collection<? extends HasJSON> list) {
		final JSONArray jList = new JSONArray();

		if (list != null && list.size() > 0) {
			final Iterator<? extends HasJSON> itr = list.iterator();

			while (itr.hasNext()) {
				final HasJSON B2SJSONModel = itr.next();
				final JSONObject json = B2SJSONModel.toJSON();
				jList.put(json);
			}
		}

		return jList;
	}

	public void put(final String key, final Collection<? extends HasJSON> list) {
		// An empty or null collection yields an empty array, which put skips, so the key is not
		// written.
		put(json, key, getJSONArray(list));
	}
}
