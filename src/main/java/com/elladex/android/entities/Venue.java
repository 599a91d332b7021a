/*
 * Venue reads a venue's id, name, place id, map position and address from JSON.
 * getConcatenatedAddress builds one display line from the address parts.
 */
package com.elladex.android.entities;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Venue {
	public int VenueId;
	public String VenueName;
	public String FBPlaceId;
	public LatLng Location;
	public String Address1;
	public String Address2;
	public String City;
	public String Postcode;
	
	public Venue() {
	}

	public Venue(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			try {
				this.VenueId = jsonObj.getInt("Id");
				this.VenueName = jsonObj.getString("Name");
				this.FBPlaceId = optString(jsonObj, "FBPId");
				// Lat and Lng are required numbers. If either is missing, JSONException is thrown
				// before any address part is read.
				this.Location = new LatLng(jsonObj.getDouble("Lat"), jsonObj.getDouble("Lng"));
				// Address parts may be JSON null; they become empty strings.
				this.Address1 = optString(jsonObj, "Addr1");
				this.Address2 = optString(jsonObj, "Addr2");
				this.City = optString(jsonObj, "City");
				this.Postcode = optString(jsonObj, "Postcode");
			} catch (JSONException e) {
				throw e;
			}
		}
	}
	
	/**
	 * Used for every optional key: a missing or null key gives "", so those fields are never null
	 * after parsing.
	 */
	private static String optString(JSONObject jsonObj, String key) throws JSONException {
		return jsonObj.isNull(key) ? "" : jsonObj.getString(key);
	}
	
	/**
	 * The non-empty address parts joined with ", ", e.g. "1 High St, London, N1 1AA".
	 */
	public String getConcatenatedAddress() {
		StringBuilder sb = new StringBuilder();
		String[] parts = new String[] { Address1, Address2, City, Postcode };
		for (String part : parts) {
			// Blank parts are skipped and a separator goes in only after the first kept part. For
			// example, an empty Address2 gives "1 High St, London, N1 1AA" with no doubled comma.
			if (part != null && part.trim().length() > 0) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}
}
