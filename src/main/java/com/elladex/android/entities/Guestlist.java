/*
 * Reads one guest list from JSON. Id and Name are required, and a missing or null Cond gives empty
 * Conditions rather than null.
 */
package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Guestlist {
	public int GuestlistId;
	public String GuestlistName;
	public String Conditions;
	
	public Guestlist() {
	}

	public Guestlist(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.GuestlistId = jsonObj.getInt("Id");
				this.GuestlistName = jsonObj.getString("Name");
				this.Conditions = jsonObj.isNull("Cond") ? "" : jsonObj.getString("Cond");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
