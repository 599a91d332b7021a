// Stand-in for the Facebook Android SDK 3.x com.facebook.widget.WebDialog (the SDK is not served
// here): the app requests dialog, completed at once by the local stand-in with no web page.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.LocalAccount;
import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show() completes on the main looper: with a Bundle holding "request" (a new request id, the
 * request kept by LocalAccount under it) and "to[0]", "to[1]", ... (the ids of the "to" parameter's
 * CSV); or, without an open session, with a FacebookException.
 */
public class WebDialog {
	private final Session mSession;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		mSession = session;
		mParameters = parameters == null ? new Bundle() : parameters;
		mListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener == null) {
					return;
				}
				if (mSession == null || !mSession.isOpened()) {
					mListener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
				} else {
					mListener.onComplete(sendRequest(), null);
				}
			}
		});
	}

	private Bundle sendRequest() {
		Bundle values = new Bundle();
		JSONObject request = new JSONObject();
		try {
			request.put("type", "apprequest");
			request.put("message", mParameters.getString("message"));
			request.put("title", mParameters.getString("title"));
			request.put("to", mParameters.getString("to", ""));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		int i = 0;
		for (String id : mParameters.getString("to", "").split(",")) {
			if (id.trim().length() > 0) {
				values.putString("to[" + (i++) + "]", id.trim());
			}
		}
		values.putString("request", LocalAccount.add(request));
		return values;
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session mSession;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			mSession = session;
			mParameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mParameters, mListener);
		}
	}
}
