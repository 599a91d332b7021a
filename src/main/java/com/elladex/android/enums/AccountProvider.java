/*
 * Maps stored integer codes to account providers: 0 gives GETANIGHTLIFE, 1 gives FACEBOOK, and any
 * other value falls back to GETANIGHTLIFE.
 */
package com.elladex.android.enums;

public enum AccountProvider {
	GETANIGHTLIFE,
	FACEBOOK;
	
	public static AccountProvider fromInteger(int x) {
	    AccountProvider provider;
	    switch(x) {
	    case 0:
	        provider = GETANIGHTLIFE;
	        break;
	    case 1:
	        provider = FACEBOOK;
	        break;
	    default:
	        provider = GETANIGHTLIFE;
	        break;
	    }
	    return provider;
	}
}
