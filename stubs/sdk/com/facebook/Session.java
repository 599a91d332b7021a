// Stand-in for the Facebook Android SDK 3.x com.facebook.Session (the SDK is not served here):
// signs in the local account (see LocalAccount) at once, with no login screen and no network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * openForRead opens at once with the permissions asked for (isOpened() is true on return) and then
 * posts the request's StatusCallback to the main looper, as the SDK calls it on the main thread.
 * New permissions are granted at once. Closing posts the callback once; a closed session stays
 * silent.
 */
public class Session {
	private static Session sActiveSession = null;
	private static int sTokenCount = 0;

	private volatile SessionState mState = SessionState.CREATED;
	private final List<String> mPermissions = new ArrayList<String>();
	private String mAccessToken = null;
	private StatusCallback mCallback = null;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public List<String> getPermissions() {
		synchronized (mPermissions) {
			return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
		}
	}

	/** Every permission asked for is granted, so none is ever declined. */
	public List<String> getDeclinedPermissions() {
		return Collections.emptyList();
	}

	public void openForRead(OpenRequest openRequest) {
		if (mState != SessionState.CREATED && mState != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + mState);
		}
		mCallback = openRequest.mCallback;
		grant(openRequest.mPermissions);
		mAccessToken = "local-token-" + LocalAccount.get().optString("id") + "-" + (++sTokenCount);
		mState = SessionState.OPENED;
		post(mCallback, SessionState.OPENED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest newPermissionsRequest) {
		requestNewPermissions(newPermissionsRequest);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		requestNewPermissions(newPermissionsRequest);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
		}
		grant(request.mPermissions);
		mState = SessionState.OPENED_TOKEN_UPDATED;
		post(request.mCallback, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void closeAndClearTokenInformation() {
		if (isClosed()) {
			return;
		}
		synchronized (mPermissions) {
			mPermissions.clear();
		}
		mAccessToken = null;
		mState = SessionState.CLOSED;
		post(mCallback, SessionState.CLOSED);
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void grant(List<String> permissions) {
		if (permissions == null) {
			return;
		}
		synchronized (mPermissions) {
			for (String p : permissions) {
				if (!mPermissions.contains(p)) {
					mPermissions.add(p);
				}
			}
		}
	}

	private void post(final StatusCallback callback, final SessionState state) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, state, null);
			}
		});
	}

	@Override
	public String toString() {
		return "{Session state:" + mState + ", permissions:" + getPermissions() + "}";
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		private List<String> mPermissions;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			mCallback = statusCallback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private StatusCallback mCallback;
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}

		public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
			mPermissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback statusCallback) {
			mCallback = statusCallback;
			return this;
		}

		/** Kept for the callers: permissions are granted at once, so no activity result comes back. */
		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}
}
