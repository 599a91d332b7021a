/*
 * LoyaltyVoucher reads a redeemable voucher, with its nested timeframes, from JSON and passes it
 * between components as a Parcelable. Each timeframe is built by LoyaltyVoucherTimeframe from an
 * element of the TFs array. The timeframes are written to the parcel as a typed list and read back
 * with that class's CREATOR. writeToParcel and the Parcel constructor must keep the same field
 * order: both dates go as longs before the list.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voucher that points can be redeemed for. Start and end dates are optional (null).
 */
public class LoyaltyVoucher implements Parcelable {
	public int LoyaltyVoucherId;
	public String Title;
	public String Description;
	public String Code;
	public String CategoryName;
	public int Points;
	public Date LoyaltyVoucherStartDate;
	public Date LoyaltyVoucherEndDate;
	/**
	 * Initialised so that a voucher made with the empty constructor has an empty list rather than
	 * null.
	 */
	public List<LoyaltyVoucherTimeframe> Timeframes = new ArrayList<LoyaltyVoucherTimeframe>();
	
	public LoyaltyVoucher() {
	}

	public LoyaltyVoucher(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.LoyaltyVoucherId = jsonObj.getInt("Id");
				this.Title = jsonObj.getString("Title");
				// Desc, Code and Cat may be missing or null and then become "". Id, Title and
				// Points are required, and getInt or getString throws if any of them is absent.
				this.Description = jsonObj.isNull("Desc") ? "" : jsonObj.getString("Desc");
				this.Code = jsonObj.isNull("Code") ? "" : jsonObj.getString("Code");
				this.CategoryName = jsonObj.isNull("Cat") ? "" : jsonObj.getString("Cat");
				this.Points = jsonObj.getInt("Points");
				// A null Start or End stays null. A date that is present but unreadable also gives
				// null, because JsonDateToDate returns null for it.
				this.LoyaltyVoucherStartDate = jsonObj.isNull("Start") ? null : Utils.JsonDateToDate(jsonObj.getString("Start"));
				this.LoyaltyVoucherEndDate = jsonObj.isNull("End") ? null : Utils.JsonDateToDate(jsonObj.getString("End"));
				
				// Timeframes: a missing or null TFs gives an empty list.
				this.Timeframes = new ArrayList<LoyaltyVoucherTimeframe>();
				if (!jsonObj.isNull("TFs")) {
					JSONArray tfsJson = jsonObj.getJSONArray("TFs");
					for (int i = 0; i < tfsJson.length(); i++) {
						// getJSONObject throws if an element is not an object, and that aborts the
						// whole voucher.
						this.Timeframes.add(new LoyaltyVoucherTimeframe(tfsJson.getJSONObject(i)));
					}
				}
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
		out.writeInt(this.LoyaltyVoucherId);
		out.writeString(this.Title);
		out.writeString(this.Description);
		out.writeString(this.Code);
		out.writeString(this.CategoryName);
		out.writeInt(this.Points);
		// As in User: a null date is written as 0, and 0 is read back as null.
		out.writeLong(this.LoyaltyVoucherStartDate != null ? this.LoyaltyVoucherStartDate.getTime() : 0);
		out.writeLong(this.LoyaltyVoucherEndDate != null ? this.LoyaltyVoucherEndDate.getTime() : 0);
		out.writeTypedList(this.Timeframes);
	}
	
	public static final Parcelable.Creator<LoyaltyVoucher> CREATOR = new Parcelable.Creator<LoyaltyVoucher>() {
		@Override
		public LoyaltyVoucher createFromParcel(Parcel in) {
			return new LoyaltyVoucher(in);
		}

		@Override
		public LoyaltyVoucher[] newArray(int size) {
			return new LoyaltyVoucher[size];
		}
	};

	private LoyaltyVoucher(Parcel in) {
		this.LoyaltyVoucherId = in.readInt();
		this.Title = in.readString();
		this.Description = in.readString();
		this.Code = in.readString();
		this.CategoryName = in.readString();
		this.Points = in.readInt();
		long start = in.readLong();
		this.LoyaltyVoucherStartDate = start == 0 ? null : new Date(start);
		long end = in.readLong();
		this.LoyaltyVoucherEndDate = end == 0 ? null : new Date(end);
		this.Timeframes = new ArrayList<LoyaltyVoucherTimeframe>();
		// readTypedList fills an existing list, so the list is created first. The CREATOR passed
		// here must be for the same type that writeTypedList wrote.
		in.readTypedList(this.Timeframes, LoyaltyVoucherTimeframe.CREATOR);
	}
}
