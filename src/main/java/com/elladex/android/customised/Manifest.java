/*
 * Holds permission name strings as constants, so code can refer to them without repeating the
 * literals.
 */
package com.elladex.android.customised;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.elladex.wowcard.permission.C2D_MESSAGE";
		public static final String	MAPS_RECEIVE = "com.elladex.wowcard.permission.MAPS_RECEIVE";
	}
}
