/*
 * Models a section record, built either from a JSON object or from a Parcel, with attributes and
 * optional form fields as child lists. The JSON constructor parses nested Atts and Form.Fields
 * entries through the SectionAttribute and FormField constructors. The Parcelable methods write
 * and read the same fields in one fixed order, so a Section can be passed between Android
 * components. A static lookup finds a section by id within a list, and an inner comparator orders
 * sections by Ordinal.
 */
package com.elladex.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements Parcelable {
	
	public int SectionId;
	public int ParentSectionId;
	public int SectionTypeId;
	public int Ordinal;	
	public String Title;
	public String Subtitle;
	public String IconImageUrl;
	public String GroupName;
	public boolean ShowNavBar;
	public boolean ShowAdvert;
	public List<SectionAttribute> Attributes;
	public List<FormField> Fields;
	
	public Section() 
	{
	}
	
	public Section(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {

				this.SectionId = jsonObj.getInt("Id");
				// A JSON null PId is stored as -1, so -1 marks a section without a parent rather
				// than a real id.
				this.ParentSectionId = jsonObj.isNull("PId") ? -1 : jsonObj.getInt("PId");
				this.SectionTypeId = jsonObj.getInt("Type");
				this.Ordinal = jsonObj.getInt("Ord");
				this.Title = jsonObj.getString("Title");
				this.Subtitle = jsonObj.getString("Subtitle");
				this.IconImageUrl = jsonObj.getString("IIco");
				this.GroupName = jsonObj.getString("Grp");
				this.ShowNavBar = jsonObj.getBoolean("ShowNavBar");
				this.ShowAdvert = jsonObj.getBoolean("ShowAd");
				
				// Attributes
				JSONArray attributesJson = jsonObj.getJSONArray("Atts");
				List<SectionAttribute> attributes = new ArrayList<SectionAttribute>();
				for (int i=0; i < attributesJson.length(); i++) {
					JSONObject attr = attributesJson.getJSONObject(i);  
					SectionAttribute sectionAttribute = new SectionAttribute(attr);
					attributes.add(sectionAttribute);
				}				
				this.Attributes = attributes;
				
				// Fields
				List<FormField> fields = new ArrayList<FormField>();
				// Form and its Fields are both optional. If either is null, Fields ends up as an
				// empty list rather than null.
				if(!jsonObj.isNull("Form"))
				{
					JSONObject formObj = jsonObj.getJSONObject("Form");
					if(!formObj.isNull("Fields"))
					{
						JSONArray fieldsJson = formObj.getJSONArray("Fields");
						for (int i=0; i < fieldsJson.length(); i++) {
							JSONObject field = fieldsJson.getJSONObject(i);
							FormField fld = new FormField(field);
							fields.add(fld);
						}
					}					
				}				
				this.Fields = fields;
				
			} catch (JSONException e) 
			{
				throw e;
			}
		}
	}
	
	/**
	 * Returns whatever Predicate.select gives for the first test of SectionId equality. What it
	 * returns when no section matches depends on Predicate.select.
	 */
	public static Section FilterSectionBySectionId(List<Section> sections, final int sectionId) {
        IPredicate<Section> isTheOne = new IPredicate<Section>() 
        {
            @Override
            public boolean apply(Section section) {
                return section.SectionId == sectionId;
            }
        };
        Section section = Predicate.select(sections, isTheOne);
		return section;
	}

	//comparator class for sorting sections based on ordinal value

	public class SectionOrdinalComparator implements Comparator<Section> {

		/**
		 * Negative when section1 comes first. For example, Ordinals 2 and 5 give -3, so a sort
		 * puts lower ordinals first. As a non-static inner class, it needs an enclosing Section
		 * instance to be created.
		 */
		@Override
		public int compare(Section section1, Section section2) {
			return section1.Ordinal - section2.Ordinal;
		}		
	}

	//Parcelable implementation
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(this.SectionId);
		out.writeInt(this.ParentSectionId);
		out.writeInt(this.SectionTypeId);
		out.writeInt(this.Ordinal);
		out.writeString(this.Title);
		out.writeString(this.Subtitle);
		out.writeString(this.IconImageUrl);
		out.writeString(this.GroupName);
		out.writeByte((byte) (this.ShowNavBar ? 1 : 0));
		out.writeByte((byte) (this.ShowAdvert ? 1 : 0));
		// Each list element is written through its own writeToParcel, which is why
		// SectionAttribute and FormField implement Parcelable.
		out.writeTypedList(Attributes);
		out.writeTypedList(Fields);
	}
	
	/**
	 * Android looks up this field by name to rebuild a Section from a Parcel.
	 */
	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		@Override
		public Section createFromParcel(Parcel in) {
               return new Section(in);
		}

		@Override
		public Section[] newArray(int size) {
			return new Section[size];
		}             
	};

	private Section(Parcel in) {
		this.SectionId = in.readInt();
		this.ParentSectionId = in.readInt();
		this.SectionTypeId = in.readInt();
		this.Ordinal = in.readInt();
		this.Title = in.readString();
		this.Subtitle = in.readString();
		this.IconImageUrl = in.readString();
		this.GroupName = in.readString();
		this.ShowNavBar = in.readByte() == 1;
		this.ShowAdvert = in.readByte() == 1;
		// The lists are created first because readTypedList fills an existing list instead of
		// returning a new one.
		this.Attributes = new ArrayList<SectionAttribute>();
		in.readTypedList(this.Attributes, SectionAttribute.CREATOR);
		this.Fields = new ArrayList<FormField>();
		in.readTypedList(this.Fields, FormField.CREATOR);
    }
}
