/*
 * Holds a points snapshot read from the JSON keys Earned, Redeemed and Balance. The static flush
 * clears the shared Globals.CurrentUserPoints reference.
 */
package com.elladex.android.entities;

import com.elladex.android.Globals;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyUserPoints {
	/**
	 * Set when the object is constructed; it is not read from the JSON.
	 */
	public Date Timestamp = new Date();
	public int PointsEarned;
	public int PointsRedeemed;
	public int PointsBalance;
	
	public LoyaltyUserPoints() {
	}

	public LoyaltyUserPoints(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {

				this.PointsEarned = jsonObj.getInt("Earned");
				this.PointsRedeemed = jsonObj.getInt("Redeemed");
				this.PointsBalance = jsonObj.getInt("Balance");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	public static void flush()
	{
		Globals.CurrentUserPoints = null;
	}
}
