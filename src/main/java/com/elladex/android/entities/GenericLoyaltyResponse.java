/*
 * Parses a loyalty action response from JSON into a result flag, an id, a code and a list of
 * LoyaltyMessage entries. It then summarises only the messages whose To is null: getMyPointsEarned
 * sums their Points, and getMyPointsStatus folds their Status values into one. Both methods loop
 * over Messages, so they need an object built from a non-null JSON object; the no-argument
 * constructor leaves Messages null.
 */
package com.elladex.android.entities;

import com.elladex.android.enums.LoyaltyUserActionStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericLoyaltyResponse {
	public boolean Result;
	public int ReturnId;
	public int LoyaltyResponseCode;
	public List<LoyaltyMessage> Messages;
	
	public GenericLoyaltyResponse()
	{	
	}
	
	/**
	 * A missing key or wrong type makes a getter throw JSONException, which the catch rethrows
	 * unchanged. A null argument leaves every field at its default.
	 */
	public GenericLoyaltyResponse(JSONObject jsonObj)
			throws JSONException {
		if (jsonObj != null) {
			try {
				
				this.Result = jsonObj.getBoolean("Result");
				this.ReturnId = jsonObj.getInt("Id");	
				this.LoyaltyResponseCode = jsonObj.getInt("LCode");
				
				// messages
				JSONArray messagesJson = jsonObj.getJSONArray("LMsgs");
				this.Messages = new ArrayList<LoyaltyMessage>();
				// Each LMsgs element is parsed in order by the LoyaltyMessage constructor, so
				// Messages keeps the order of the JSON array.
				for (int i = 0; i < messagesJson.length(); i++) 
				{
					JSONObject loyaltyMessageObject = messagesJson.getJSONObject(i);
					LoyaltyMessage loyaltyMsg = new LoyaltyMessage(loyaltyMessageObject);
					this.Messages.add(loyaltyMsg);
				}
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	public int getMyPointsEarned()
	{
		int points = 0;
		for(LoyaltyMessage loymesg : this.Messages)
		{
			// Only messages without a recipient count. For example, Points 10 and 5 with To null,
			// plus 20 with To set, give 15.
			if(loymesg.To == null)
				points += loymesg.Points;
		}
		return points;
	}
	
	public LoyaltyUserActionStatus getMyPointsStatus()
	{
		//pending if one or more pending, invalid if one or more invalid
		int pendingOccurances = 0;
		int invalidOccurances = 0;
		for(LoyaltyMessage loymesg : this.Messages)
		{
			if(loymesg.To == null)
			{
				if(loymesg.Status == LoyaltyUserActionStatus.PENDING)
					pendingOccurances++;
				else if(loymesg.Status == LoyaltyUserActionStatus.INVALID)
					invalidOccurances++;
			}
		}
		// Pending outranks invalid: one PENDING and two INVALID give PENDING. With neither,
		// including an empty list, the result is VALID.
		return pendingOccurances > 0 ? LoyaltyUserActionStatus.PENDING :
			invalidOccurances > 0 ? LoyaltyUserActionStatus.INVALID : LoyaltyUserActionStatus.VALID;
	}
}
