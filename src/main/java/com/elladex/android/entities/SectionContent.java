/*
 * Carries a section's HTML text, parsed from JSON and passed between components as a Parcelable.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTML content of a section, shown by WebViewFragment.
 */
public class SectionContent implements Parcelable {
	public String Text;
	
	public SectionContent() {
	}

	public SectionContent(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				// A missing or null Text gives "", so Text is never null after JSON parsing.
				this.Text = jsonObj.isNull("Text") ? "" : jsonObj.getString("Text");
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
		// This is the only field, and the Parcel constructor reads it back in the same single
		// step.
		out.writeString(this.Text);
	}
	
	public static final Parcelable.Creator<SectionContent> CREATOR = new Parcelable.Creator<SectionContent>() {
		@Override
		public SectionContent createFromParcel(Parcel in) {
			return new SectionContent(in);
		}

		@Override
		public SectionContent[] newArray(int size) {
			return new SectionContent[size];
		}
	};

	private SectionContent(Parcel in) {
		this.Text = in.readString();
	}
}
