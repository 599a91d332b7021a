// Stand-in for the Facebook Android SDK 3.x com.facebook.model.GraphUser (the SDK is not served
// here): a Facebook user; other fields ("gender", "email") through getProperty.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	/** MM/dd/yyyy */
	String getBirthday();
}
