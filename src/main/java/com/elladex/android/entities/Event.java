/*
 * Holds one event parsed from a service reply and passed between screens as a Parcelable. The JSON
 * constructor reads the wire keys and turns optional text that is JSON null into empty strings.
 * The parcel pair writes and reads the same fields in one fixed order. EventDateComparator sorts
 * events by date.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Utils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event at the venue. GuestlistId 0 means no guestlist.
 */
public class Event implements Parcelable {
	public int EventId;
	public String Title;
	public Date EventDate;
	public String VenueName;
	public String Description;
	public int GuestlistId;
	public String FlyerImageUrl;
	public int FlyerImageWidth;
	public int FlyerImageHeight;
	public boolean IsFeatured;
	
	public Event() {
	}

	/**
	 * A null object leaves every field at its default. Id, Title, Date, FlyerW, FlyerH and Feat
	 * are required; a missing one throws JSONException out of the constructor.
	 */
	public Event(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.EventId = jsonObj.getInt("Id");
				this.Title = jsonObj.getString("Title");
				this.EventDate = Utils.JsonDateToDate(jsonObj.getString("Date"));
				// Venue, Desc and Flyer may be JSON null; they then become empty strings, so the
				// list adapter can show them directly.
				this.VenueName = jsonObj.isNull("Venue") ? "" : jsonObj.getString("Venue");
				this.Description = jsonObj.isNull("Desc") ? "" : jsonObj.getString("Desc");
				// A null GLId means no guestlist, like 0.
				this.GuestlistId = jsonObj.isNull("GLId") ? 0 : jsonObj.getInt("GLId");
				this.FlyerImageUrl = jsonObj.isNull("Flyer") ? "" : jsonObj.getString("Flyer");
				this.FlyerImageWidth = jsonObj.getInt("FlyerW");
				this.FlyerImageHeight = jsonObj.getInt("FlyerH");
				this.IsFeatured = jsonObj.getBoolean("Feat");
			} catch (JSONException e) {
				throw e;
			}
		}
	}

	/**
	 * Orders events by EventDate: newest first when newestFirst is true, otherwise soonest first.
	 * Events without a date go last.
	 */
	public class EventDateComparator implements Comparator<Event> {
		private final boolean newestFirst;
		
		public EventDateComparator(boolean newestFirst) {
			this.newestFirst = newestFirst;
		}

		@Override
		public int compare(Event event1, Event event2) {
			if (event1.EventDate == null || event2.EventDate == null) {
				// Exactly one null date gives 1 or -1, and two nulls give 0. For example, when
				// event1 has no date and event2 has one, the result is 1 - 0 = 1, so event1 sorts
				// after.
				return (event1.EventDate == null ? 1 : 0) - (event2.EventDate == null ? 1 : 0);
			}
			int c = event1.EventDate.compareTo(event2.EventDate);
			// Negating reverses the order for newest first: a later event1 gives c > 0, which is
			// returned as negative, so event1 sorts before.
			return newestFirst ? -c : c;
		}
	}

	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// These writes must stay in the same order as the reads in Event(Parcel), because a Parcel
		// carries no field names.
		out.writeInt(this.EventId);
		out.writeString(this.Title);
		// As in User: a null date is written as 0, and 0 is read back as null.
		out.writeLong(this.EventDate != null ? this.EventDate.getTime() : 0);
		out.writeString(this.VenueName);
		out.writeString(this.Description);
		out.writeInt(this.GuestlistId);
		out.writeString(this.FlyerImageUrl);
		out.writeInt(this.FlyerImageWidth);
		out.writeInt(this.FlyerImageHeight);
		// The boolean goes as a byte, 1 for true, and is read back as true only when the byte
		// equals 1.
		out.writeByte((byte) (this.IsFeatured ? 1 : 0));
	}
	
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	/**
	 * Used only by CREATOR; reads the fields in writeToParcel's order.
	 */
	private Event(Parcel in) {
		this.EventId = in.readInt();
		this.Title = in.readString();
		long dt = in.readLong();
		this.EventDate = dt == 0 ? null : new Date(dt);
		this.VenueName = in.readString();
		this.Description = in.readString();
		this.GuestlistId = in.readInt();
		this.FlyerImageUrl = in.readString();
		this.FlyerImageWidth = in.readInt();
		this.FlyerImageHeight = in.readInt();
		this.IsFeatured = in.readByte() == 1;
	}
}
