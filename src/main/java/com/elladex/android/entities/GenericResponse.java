package com.elladex.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result and return id of a call such as AddGuestlistRequest.
 */
public class GenericResponse {
	public boolean Result;
	public int ReturnId;
	
	public GenericResponse() {
	}

	public GenericResponse(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.Result = jsonObj.getBoolean("Result");
				this.ReturnId = jsonObj.getInt("Id");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
