// Stand-in for the Facebook Android SDK 3.x com.facebook.FacebookException (the SDK is not served here).
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException() {
		super();
	}

	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(String message, Throwable cause) {
		super(message, cause);
	}
}
