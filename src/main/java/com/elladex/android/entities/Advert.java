package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner; LinkType 1 means LinkUrl holds an event id.
 */
public class Advert {
	public String ImageUrl;
	public int LinkType;
	public String LinkUrl;
	
	public Advert() {
	}

	public Advert(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.ImageUrl = jsonObj.getString("Img");
				this.LinkType = jsonObj.getInt("LType");
				// A JSON null link becomes an empty string.
				this.LinkUrl = jsonObj.isNull("LUrl") ? "" : jsonObj.getString("LUrl");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
