/*
 * Holds a named attribute value together with an AttributeDataType, read from JSON or from a
 * Parcel. The JSON constructor maps the integer DType through AttributeDataType.fromInteger. The
 * Parcel form stores the enum by its constant name and restores it with valueOf, so writer and
 * reader must share the same enum constants.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.enums.AttributeDataType;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionAttribute implements Parcelable 
{
	public int SectionAttributeId;
	public String Name;
	public String Value;
	public AttributeDataType DataType;
    
	public SectionAttribute()
	{	
	}

	public SectionAttribute(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) 
		{
			try 
			{
				this.SectionAttributeId = jsonObj.getInt("Id");
				this.Name = jsonObj.getString("Name");
				this.Value = jsonObj.getString("Value");
				this.DataType = AttributeDataType.fromInteger(jsonObj.getInt("DType"));
			} 
			catch (JSONException e) 
			{
				throw e;
			}
		}
	}
	
	/**
	 * Matches by exact, case-sensitive String.equals on Name. An attribute whose Name is null
	 * throws NullPointerException when it is tested.
	 */
	public static SectionAttribute FilterSectionAttributeByName(List<SectionAttribute> attributes, final String attributeName) {
        IPredicate<SectionAttribute> isTheOne = new IPredicate<SectionAttribute>() {
            @Override
            public boolean apply(SectionAttribute att) {
                return att.Name.equals(attributeName);
            }
        };
        SectionAttribute att = Predicate.select(attributes, isTheOne);
		return att;
	}
	
	//Parcelable implementation
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) 
	{
		// The field order here must match SectionAttribute(Parcel), since the Parcel is read
		// positionally.
		out.writeInt(this.SectionAttributeId);
		out.writeString(this.Name);
		out.writeString(this.Value);
		// DataType must be non-null at this point, because name() is called on it.
		out.writeString(this.DataType.name());
		}
	
	public static final Parcelable.Creator<SectionAttribute> CREATOR = new Parcelable.Creator<SectionAttribute>() {
		@Override
		public SectionAttribute createFromParcel(Parcel in) 
		{
			return new SectionAttribute(in);
		}

		@Override
		public SectionAttribute[] newArray(int size) 
		{
			return new SectionAttribute[size];
		}             
	};

	private SectionAttribute(Parcel in) {
		this.SectionAttributeId = in.readInt();
		this.Name = in.readString();
		this.Value = in.readString();
		// valueOf throws IllegalArgumentException if the string names no constant, so this read
		// must follow a matching writeToParcel.
		this.DataType = AttributeDataType.valueOf(in.readString());
    }
}
