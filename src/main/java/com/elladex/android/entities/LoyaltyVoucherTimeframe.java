/*
 * Holds one display text for when a voucher can be used, read from the JSON key Text. It is passed
 * as a Parcelable, as LoyaltyVoucher does in its typed list of timeframes.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When a voucher can be used, as text for display (e.g. "Mon-Fri 17:00-20:00").
 */
public class LoyaltyVoucherTimeframe implements Parcelable {
	public String FriendlyText;
	
	public LoyaltyVoucherTimeframe() {
	}

	public LoyaltyVoucherTimeframe(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				// getString throws JSONException if Text is missing, so LoyaltyVoucher's parse of
				// its TFs array fails along with it.
				this.FriendlyText = jsonObj.getString("Text");
			} catch (JSONException e) {
				throw e;
			}
		}
	}

	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This single string is the only value the Parcel constructor reads back.
		out.writeString(this.FriendlyText);
	}
	
	public static final Parcelable.Creator<LoyaltyVoucherTimeframe> CREATOR = new Parcelable.Creator<LoyaltyVoucherTimeframe>() {
		@Override
		public LoyaltyVoucherTimeframe createFromParcel(Parcel in) {
			return new LoyaltyVoucherTimeframe(in);
		}

		@Override
		public LoyaltyVoucherTimeframe[] newArray(int size) {
			return new LoyaltyVoucherTimeframe[size];
		}
	};

	private LoyaltyVoucherTimeframe(Parcel in) {
		this.FriendlyText = in.readString();
	}
}
