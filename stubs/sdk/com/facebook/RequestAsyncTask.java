// Stand-in for the Facebook Android SDK 3.x com.facebook.RequestAsyncTask (the SDK is not served
// here): answers the requests off the main thread and calls their callbacks on it.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response[]> {
	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	@Override
	protected Response[] doInBackground(Void... params) {
		Response[] responses = new Response[mRequests.length];
		for (int i = 0; i < mRequests.length; i++) {
			responses[i] = mRequests[i].answer();
		}
		return responses;
	}

	@Override
	protected void onPostExecute(Response[] responses) {
		for (int i = 0; i < mRequests.length; i++) {
			if (mRequests[i].getCallback() != null) {
				mRequests[i].getCallback().onCompleted(responses[i]);
			}
		}
	}
}
