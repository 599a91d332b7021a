package com.elladex.android.enums;

/**
 * Codes equal ordinal(): IMPLIED 0, EXPLICIT 1, DENIED 2.
 */
public enum UserConsent {
	IMPLIED,
	EXPLICIT,
	DENIED;
	
	public static UserConsent fromInteger(int x) {
	    UserConsent consent;
	    switch(x) {
	    case 1:
	        consent = EXPLICIT;
	        break;
	    case 2:
	        consent = DENIED;
	        break;
	    // 0 and any unmatched code fall back to IMPLIED.
	    default:
	        consent = IMPLIED;
	        break;
	    }
	    return consent;
	}
}
