package com.elladex.android.enums;

/**
 * Data type of a section attribute. Codes equal ordinal(): STRING 0, INTEGER 1, BOOLEAN 2, URL 3.
 */
public enum AttributeDataType {
	STRING,
	INTEGER,
	BOOLEAN,
	URL;
	
	public static AttributeDataType fromInteger(int x) {
	    AttributeDataType type;
	    switch(x) {
	    case 1:
	        type = INTEGER;
	        break;
	    case 2:
	        type = BOOLEAN;
	        break;
	    case 3:
	        type = URL;
	        break;
	    // 0 and any unmatched code fall back to STRING.
	    default:
	        type = STRING;
	        break;
	    }
	    return type;
	}
}
