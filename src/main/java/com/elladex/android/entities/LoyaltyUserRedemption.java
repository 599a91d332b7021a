/*
 * Maps one redemption record from JSON into public fields and converts the Date string through
 * Utils.JsonDateToDate. A null object leaves all fields at their defaults.
 */
package com.elladex.android.entities;

import com.elladex.android.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyUserRedemption {
	public int LoyaltyUserRedemptionId;
	public int LoyaltyVoucherId;
	public String RedemptionCode;
	public int LoyaltyUserRedemptionStatusId;
	public int Quantity;
	public Date DateRedeemed;
	public int Points;
	
	public LoyaltyUserRedemption() {
	}

	/**
	 * Keys are read one after another, so the first missing or mistyped key stops parsing. The
	 * JSONException then reaches the caller and no object is returned.
	 */
	public LoyaltyUserRedemption(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {

				this.LoyaltyUserRedemptionId = jsonObj.getInt("Id");
				this.LoyaltyVoucherId = jsonObj.getInt("LVId");
				this.LoyaltyUserRedemptionStatusId = jsonObj.getInt("Status");
				this.Quantity = jsonObj.getInt("Qty");
				this.DateRedeemed = Utils.JsonDateToDate(jsonObj.getString("Date"));
				this.Points = jsonObj.getInt("Points");
				this.RedemptionCode = jsonObj.getString("Code");
				
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
