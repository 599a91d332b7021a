package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field of a section's form (the purchase data field). An empty Choices list means free text;
 * otherwise Value is set to the Value of the picked choice.
 */
public class FormField implements Parcelable {
	public String FieldName;
	public String Value = "";
	public List<FormFieldChoice> Choices = new ArrayList<FormFieldChoice>();
	
	public FormField() {
	}

	public FormField(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.FieldName = jsonObj.getString("Name");
				// Value is never null: a missing or null Value becomes "".
				this.Value = jsonObj.isNull("Value") ? "" : jsonObj.getString("Value");
				this.Choices = new ArrayList<FormFieldChoice>();
				if (!jsonObj.isNull("Choices")) {
					JSONArray choicesJson = jsonObj.getJSONArray("Choices");
					for (int i = 0; i < choicesJson.length(); i++) {
						this.Choices.add(new FormFieldChoice(choicesJson.getJSONObject(i)));
					}
				}
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	/**
	 * The field as posted with a purchase: {"Name": FieldName, "Value": Value}.
	 */
	public HashMap<String, String> getDataForPost() {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("Name", this.FieldName);
		data.put("Value", this.Value);
		return data;
	}

	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.FieldName);
		out.writeString(this.Value);
		out.writeTypedList(this.Choices);
	}
	
	public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
		@Override
		public FormField createFromParcel(Parcel in) {
			return new FormField(in);
		}

		@Override
		public FormField[] newArray(int size) {
			return new FormField[size];
		}
	};

	private FormField(Parcel in) {
		this.FieldName = in.readString();
		this.Value = in.readString();
		this.Choices = new ArrayList<FormFieldChoice>();
		in.readTypedList(this.Choices, FormFieldChoice.CREATOR);
	}
	
	/**
	 * One choice of a field: the text shown and the value posted.
	 */
	public static class FormFieldChoice implements Parcelable {
		public String DisplayText;
		public String Value;
		
		public FormFieldChoice() {
		}
		
		public FormFieldChoice(JSONObject jsonObj) throws JSONException {
			if (jsonObj != null) {
				try {
					this.DisplayText = jsonObj.getString("Text");
					this.Value = jsonObj.getString("Value");
				} catch (JSONException e) {
					throw e;
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(this.DisplayText);
			out.writeString(this.Value);
		}
		
		public static final Parcelable.Creator<FormFieldChoice> CREATOR = new Parcelable.Creator<FormFieldChoice>() {
			@Override
			public FormFieldChoice createFromParcel(Parcel in) {
				return new FormFieldChoice(in);
			}

			@Override
			public FormFieldChoice[] newArray(int size) {
				return new FormFieldChoice[size];
			}
		};

		private FormFieldChoice(Parcel in) {
			this.DisplayText = in.readString();
			this.Value = in.readString();
		}
	}
}
