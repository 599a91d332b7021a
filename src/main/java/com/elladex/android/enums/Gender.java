package com.elladex.android.enums;

/**
 * Codes (as the web service sends and receives them) equal ordinal(): UNKNOWN 0, MALE 1, FEMALE 2.
 */
public enum Gender {
	UNKNOWN,
	MALE,
	FEMALE;
	
	public static Gender fromInteger(int x) {
	    Gender gender;
	    switch(x) {
	    case 1:
	        gender = MALE;
	        break;
	    case 2:
	        gender = FEMALE;
	        break;
	    // 0 and any unmatched code fall back to UNKNOWN.
	    default:
	        gender = UNKNOWN;
	        break;
	    }
	    return gender;
	}
}
