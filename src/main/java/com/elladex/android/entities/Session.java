package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web-service session from DeviceHandshake; its key is sent as "sk" with each call.
 */
public class Session {
	public String SessionKey;
	
	public Session() {
	}

	public Session(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.SessionKey = jsonObj.getString("SK");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
