/*
 * Holds the large image URL of one photo, read from the required JSON key Large.
 */
package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
	public String LargeImageUrl;
	
	public Photo() {
	}

	public Photo(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.LargeImageUrl = jsonObj.getString("Large");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
