/*
 * Represents a user profile read from a JSON object or rebuilt from a Parcel. In the JSON, gender
 * and marketing consent arrive as integers, mapped through Gender.fromInteger and
 * UserConsent.fromInteger, and an optional DoB string is parsed by Utils.JsonDateToDate. The
 * Parcel form writes the same fields in a fixed order, with the enums as constant names and the
 * date as epoch milliseconds.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.Gender;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.helpers.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
	public int UserId;
	public String Email;
	public String Firstname;
	public String LastName;
	public Date DoB;
	public String MobileNo;
	public Gender UserGender;
	public UserConsent MarketingConsent;
	
	public User() 
	{
	}
	
	/**
	 * A null argument leaves every field at its default, and a missing or mistyped key rethrows
	 * JSONException. DoB is the only field allowed to be JSON null; it then stays null.
	 */
	public User(JSONObject jsonObj) throws JSONException {
		try {

			if (jsonObj != null) {
				this.UserId = jsonObj.getInt("Id");
				this.Email = jsonObj.getString("Email");
				this.Firstname = jsonObj.getString("FName");
				this.LastName = jsonObj.getString("LName");
				this.DoB = jsonObj.isNull("DoB") ? null : Utils.JsonDateToDate(jsonObj.getString("DoB"));
				this.MobileNo = jsonObj.getString("Ph");
				this.UserGender = Gender.fromInteger(jsonObj.getInt("Gen"));
				this.MarketingConsent = UserConsent.fromInteger(jsonObj.getInt("MrkConsent"));

			}
		} catch (JSONException e) {
			throw e;
		}
	}
	
	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(this.UserId);
		out.writeString(this.Email);
		out.writeString(this.Firstname);
		out.writeString(this.LastName);
		// A null DoB is encoded as 0, the value that User(Parcel) turns back into null.
		out.writeLong(this.DoB != null ? this.DoB.getTime() : 0);
		out.writeString(this.MobileNo);
		// UserGender and MarketingConsent must be non-null, because name() is called on them. The
		// private constructor restores them with valueOf.
		out.writeString(this.UserGender.name());
		out.writeString(this.MarketingConsent.name());
	}
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) 
		{
               return new User(in);
		}

		@Override
		public User[] newArray(int size) 
		{
			return new User[size];
		}             
	};

	private User(Parcel in) {
		this.UserId = in.readInt();
		this.Email = in.readString();
		this.Firstname = in.readString();
		this.LastName = in.readString();
		// Reads happen in the same order as the writes in writeToParcel. The long must be read
		// before MobileNo, or every later field shifts.
		long dt = in.readLong();
		this.DoB = dt == 0 ? null: new Date(dt);
		this.MobileNo = in.readString();
		this.UserGender = Gender.valueOf(in.readString());
		this.MarketingConsent = UserConsent.valueOf(in.readString());
    }
}
