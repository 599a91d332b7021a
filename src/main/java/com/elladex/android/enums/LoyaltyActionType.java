package com.elladex.android.enums;

public enum LoyaltyActionType {
	/**
	 * Explicit codes, as the web service sends them in a loyalty action's Type.
	 */
	CHECKIN (1),
	PHOTO_UPLOAD (2),
	APP_SHARE (3),
	PURCHASE (4)
	;
	
	private int code;
	
	// Constructor to create the enum with an integer
	private LoyaltyActionType(int c) {
		this.code = c;
	}
	
	public int getCode() {
        return code;
    }
}
