package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One key/value setting of the venue, as sent in the metadata's Settings.
 */
public class Setting {
	public String Key;
	public String Value;
	
	public Setting() {
	}

	public Setting(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.Key = jsonObj.getString("Key");
				// A JSON null value is kept as a null Value.
				this.Value = jsonObj.isNull("Value") ? null : jsonObj.getString("Value");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	/**
	 * "true" or "1", ignoring case and surrounding spaces, is true; anything else (null included)
	 * is false.
	 */
	public boolean getBoolean() {
		if (this.Value == null) return false;
		String v = this.Value.trim();
		return v.equalsIgnoreCase("true") || v.equals("1");
	}
	
	/**
	 * The Value as an Integer, or null when it is null or not an integer.
	 */
	public Integer getInteger() {
		if (this.Value == null) return null;
		try {
			return Integer.valueOf(this.Value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
