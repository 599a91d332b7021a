/*
 * Enumerates app section kinds, each tied to a fixed integer code; the codes skip some values (3,
 * 7, 12), so isMember checks a raw code against the defined set.
 */
package com.elladex.android.enums;

public enum AppSectionType {
	GROUP (1),
	HTML (2),
	URL (4),
	EMAIL (5),
	MAP (6),
	EVENTLIST (8),
	GALLERYLIST (9),
	GUESTLIST (10),
	CHECKIN (11),
	REWARDS (13),
	POINTSSUMMARY (14),
	APPSHARE (15),
	INVITE (16),
	PHOTOUPLOAD(17),
	PURCHASE (18)
	;
	
	private int code;
	
	// Constructor to create the enum with an integer
	private AppSectionType(int c) {
		this.code = c;
	}
	
	
	public int getCode() {
        return code;
    }
	
	
	public static boolean isMember(int c) {
		AppSectionType [] supportedTypes = values();
		for (AppSectionType type : supportedTypes) {
			// Linear scan over every constant; a code such as 7 matches none and yields false.
			if (type.code == c) 
				return true;
		}
		return false;
	}
}
