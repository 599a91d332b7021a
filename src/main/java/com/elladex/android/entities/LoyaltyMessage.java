package com.elladex.android.entities;

import com.elladex.android.enums.LoyaltyUserActionStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Points given by one loyalty call: to the user (To null) or to a friend (To is the friend's id).
 */
public class LoyaltyMessage {
	public String To;
	public int Points;
	public LoyaltyUserActionStatus Status;
	
	public LoyaltyMessage() {
	}

	public LoyaltyMessage(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				// A JSON null (or absent) To means the user's own points.
				this.To = jsonObj.isNull("To") ? null : jsonObj.getString("To");
				this.Points = jsonObj.getInt("Points");
				this.Status = LoyaltyUserActionStatus.fromInteger(jsonObj.getInt("Status"));
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
