package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's token; sent as "tk" with each user call.
 */
public class AuthToken {
	public String Token;
	
	public AuthToken() {
	}

	public AuthToken(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.Token = jsonObj.getString("Tk");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
