// Stand-in for the Facebook Android SDK 3.x com.facebook.FacebookOperationCanceledException
// (the SDK is not served here): the user cancelled a dialog or a login.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException() {
		super();
	}

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
