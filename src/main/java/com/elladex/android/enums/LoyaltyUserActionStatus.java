package com.elladex.android.enums;

/**
 * Codes equal ordinal(): VALID 0, PENDING 1, INVALID 2.
 */
public enum LoyaltyUserActionStatus {
	VALID,
	PENDING,
	INVALID;
	
	public static LoyaltyUserActionStatus fromInteger(int x) {
	    LoyaltyUserActionStatus status;
	    switch(x) {
	    case 1:
	        status = PENDING;
	        break;
	    case 2:
	        status = INVALID;
	        break;
	    // 0 and any unmatched code fall back to VALID.
	    default:
	        status = VALID;
	        break;
	    }
	    return status;
	}
}
