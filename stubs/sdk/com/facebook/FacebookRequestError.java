// Stand-in for the Facebook Android SDK 3.x com.facebook.FacebookRequestError (the SDK is not
// served here): the error of a Graph request answered by the local stand-in.
package com.facebook;

public class FacebookRequestError {
	/** No open session (an access token is needed). */
	public static final int CODE_NO_SESSION = 190;
	/** The session lacks the permission the request needs (e.g. publish_actions). */
	public static final int CODE_PERMISSION = 200;
	/** Unknown path or unsupported method. */
	public static final int CODE_INVALID_REQUEST = 100;

	private final int mErrorCode;
	private final String mErrorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** Session and permission errors are the user's to fix, so they are shown. */
	public boolean shouldNotifyUser() {
		return mErrorCode == CODE_NO_SESSION || mErrorCode == CODE_PERMISSION;
	}

	/** A string resource for the message to show (a framework string, as the stand-in has no resources). */
	public int getUserActionMessageId() {
		return android.R.string.unknownName;
	}

	@Override
	public String toString() {
		return "{FacebookRequestError: errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
	}
}
