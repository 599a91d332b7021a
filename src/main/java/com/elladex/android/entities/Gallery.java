/*
 * Gallery reads one gallery from the web service's JSON and passes it between Android components
 * as a Parcelable. GalleryDateComparator sorts lists of galleries by date. writeToParcel and the
 * private Parcel constructor must keep the same field order, because a Parcel is read back in
 * sequence.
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
 * A photo gallery; its photos are fetched by GalleryId.
 */
public class Gallery implements Parcelable {
	public int GalleryId;
	public String Title;
	public Date GalleryDate;
	public int PhotoCount;
	public String ThumbnailImageUrl;
	
	public Gallery() {
	}

	public Gallery(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				// getInt and getString throw JSONException when Id, Title, Date or Count is
				// missing. The rethrow passes it to the caller, so no partly filled Gallery is
				// returned.
				this.GalleryId = jsonObj.getInt("Id");
				this.Title = jsonObj.getString("Title");
				// Utils.JsonDateToDate returns null for text it cannot read, so GalleryDate can be
				// null even when Date is present.
				this.GalleryDate = Utils.JsonDateToDate(jsonObj.getString("Date"));
				this.PhotoCount = jsonObj.getInt("Count");
				this.ThumbnailImageUrl = jsonObj.isNull("Thumb") ? "" : jsonObj.getString("Thumb");
			} catch (JSONException e) {
				throw e;
			}
		}
	}

	/**
	 * Orders galleries by GalleryDate: newest first when newestFirst is true, otherwise oldest
	 * first. Galleries without a date go last.
	 */
	public class GalleryDateComparator implements Comparator<Gallery> {
		private final boolean newestFirst;
		
		public GalleryDateComparator(boolean newestFirst) {
			this.newestFirst = newestFirst;
		}

		@Override
		public int compare(Gallery gallery1, Gallery gallery2) {
			if (gallery1.GalleryDate == null || gallery2.GalleryDate == null) {
				// Null dates are handled before the reversal, so they go last whatever newestFirst
				// is. For example, a null first date against a dated second gives 1 - 0 = 1, which
				// sorts the first after the second. Two nulls give 0.
				return (gallery1.GalleryDate == null ? 1 : 0) - (gallery2.GalleryDate == null ? 1 : 0);
			}
			int c = gallery1.GalleryDate.compareTo(gallery2.GalleryDate);
			// Negating reverses the order. For example, c = -1 (gallery1 older) becomes 1 when
			// newestFirst is true, which moves gallery1 after gallery2.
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
		// The order of writes here must match the order of reads in Gallery(Parcel).
		out.writeInt(this.GalleryId);
		out.writeString(this.Title);
		// As in User: a null date is written as 0, and 0 is read back as null.
		out.writeLong(this.GalleryDate != null ? this.GalleryDate.getTime() : 0);
		out.writeInt(this.PhotoCount);
		out.writeString(this.ThumbnailImageUrl);
	}
	
	public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
		@Override
		public Gallery createFromParcel(Parcel in) {
			return new Gallery(in);
		}

		@Override
		public Gallery[] newArray(int size) {
			return new Gallery[size];
		}
	};

	private Gallery(Parcel in) {
		this.GalleryId = in.readInt();
		this.Title = in.readString();
		long dt = in.readLong();
		this.GalleryDate = dt == 0 ? null : new Date(dt);
		this.PhotoCount = in.readInt();
		this.ThumbnailImageUrl = in.readString();
	}
}
