// Stand-in for the Facebook Android SDK 3.x com.facebook.Response (the SDK is not served here):
// the answer of the local stand-in to a Graph request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject mGraphObject;
	private final FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	/** null when the request succeeded. */
	public final FacebookRequestError getError() {
		return mError;
	}

	/** null when the request failed. */
	public final GraphObject getGraphObject() {
		return mGraphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
	}
}
