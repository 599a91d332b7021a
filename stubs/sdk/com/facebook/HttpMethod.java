// Stand-in for the Facebook Android SDK 3.x com.facebook.HttpMethod (the SDK is not served here).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
