package com.b2s.mobile.android.rewards.model;

import org.json.JSONObject;

/**
 * A class that can convert its state to and from JSONObject is HasJSON.  Not specifying a versioning
 * of it.
 *
 */
public interface HasJSON {

    /** Get this object's JSON representation. */
    public JSONObject toJSON();

    /**
     * Restore this object's state from a JSONObject.  The method should be resistant to changes in
     * JSONObjects, such as version or included fields.
     */
    public void fromJSON(JSONObject jsonObject);

}
