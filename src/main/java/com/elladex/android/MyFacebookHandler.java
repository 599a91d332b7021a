/*
 * Drives Facebook sign-in through the SDK's single active Session and turns a successful sign-in
 * into an app login. openSession and isSessionOpen create or reuse the session and open it from a
 * cached token or through a login flow. The permission methods compare granted and declined
 * permissions with a required list and ask for any that are missing. When the status callback sees
 * an open session, it fetches the profile, stores it in Globals and runs LoginAsync, which
 * authenticates with the web service, loads the app user, copies changed profile fields into it
 * and reports the outcome to EllaDexRunner. A closed session instead clears those Globals and
 * reports a signed-out state.
 */
package com.elladex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.elladex.android.activities.FacebookLoginActivity;
import com.elladex.android.enums.Gender;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.AsyncTaskResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyFacebookHandler {

	/**
	 * This context is used to build new Sessions, and its application context is passed to
	 * WebServiceHandler during login.
	 */
	private Context mContext = null;
	private static final String TAG = "MyFacebookHandler";

	public MyFacebookHandler(Context c) {
		mContext = c;
	}

	/**
	 * Builds a new fixed-size list on each call. read_stream is added only when AppSettings allows
	 * it, so the required set can change between calls if that setting changes.
	 */
	private List<String> requiredPermissions() {
		List<String> permissions;
		if (AppSettings.getFBCanReadStream()) {
			// Add read_stream permission to list
			permissions = Arrays.asList(
					"public_profile",
					"email",
					"user_friends",
					"user_birthday",
					"read_stream"
			);
		} else {
			permissions = Arrays.asList(
					"public_profile",
					"email",
					"user_friends",
					"user_birthday"
			);
		}
		return permissions;
	}

	/**
	 * Replaces the active session only when there is none or it is closed; an existing session,
	 * opened or not, is kept as it is.
	 */
	public void initialiseSession() {
		Session session = Session.getActiveSession();
		if ((session == null) || (session.isClosed())) {
			session = new Session(mContext);
			Session.setActiveSession(session);
		}
	}

	public void closeAndClearTokenInformation() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * If a closed session exists, it is first replaced with a fresh one. Either way, the active
	 * session then has its token closed and cleared, which leaves the app with no usable Facebook
	 * login. With no session at all, both steps do nothing.
	 */
	public void resetFacebook() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// re-initialise the session
			this.initialiseSession();
		}
		this.closeAndClearTokenInformation();
	}

	/**
	 * An already open session returns true at once. Otherwise the method acts only when login is
	 * requested or a cached token is loaded. With openActivity set and no cached token, it starts
	 * FacebookLoginActivity and returns the session's still-unopened state. In all other cases it
	 * opens for read with the status callback, and the return value reflects the state right after
	 * that request.
	 */
	public boolean openSession(Context context, boolean login,
							   boolean openActivity) {
		Session session = Session.getActiveSession();
		if ((session == null) || (session.isClosed())) {
			initialiseSession();
			session = Session.getActiveSession();
		}

		if (!session.isOpened()) {
			if (login
					|| (session.getState() == SessionState.CREATED_TOKEN_LOADED)) {
				if (openActivity
						&& (session.getState() != SessionState.CREATED_TOKEN_LOADED)) {
					Intent intent = new Intent(context,
							FacebookLoginActivity.class);
					context.startActivity(intent);
				} else {
					// The cast needs context to be an Activity here; any other Context type throws
					// ClassCastException.
					Session.OpenRequest req = new Session.OpenRequest((Activity) context);
					req.setCallback(callback);
					req.setPermissions(requiredPermissions());
					session.openForRead(req);
				}
			}
			return session.isOpened();
		}
		return true;
	}

	public boolean checkReadPermissions(Activity activity, int requestCode) {
		return checkReadPermissions(activity, requestCode, null);
	}

	public boolean checkReadPermissions(Fragment fragment, int requestCode) {
		return checkReadPermissions(fragment, requestCode, null);
	}

	/**
	 * hasPermissions starts as true, so if no session can be opened the method reports true
	 * without checking anything. A permission counts as missing if it is not granted or appears in
	 * the declined list.
	 */
	private boolean checkReadPermissions(Object activityOrFragment,
			int requestCode, Session.StatusCallback callback) {
		Context context = null;
		if (activityOrFragment instanceof Fragment) {
			context = ((Fragment) activityOrFragment).getActivity();
		} else {
			context = (Activity) activityOrFragment;
		}
		boolean hasPermissions = true;

		if (isSessionOpen(context, true, false)) {
			Session session = Session.getActiveSession();

			hasPermissions = session.getPermissions().containsAll(
					requiredPermissions());

			for (String p : requiredPermissions()) {
				if (session.getDeclinedPermissions().contains(p)) {
					hasPermissions = false;
				}
			}

			// A request is started here, but the method still returns false; the caller must wait
			// for the result tied to requestCode.
			if (!hasPermissions) { // does not have read permissions
				// ask the user to add the permissions
				requestReadPermissions(activityOrFragment, requestCode,
						callback);
			}
		}

		return hasPermissions;
	}

	public void requestReadPermissions(Fragment fragment, int requestCode) {
		this.requestReadPermissions(fragment, requestCode, null);
	}

	public void requestReadPermissions(Activity activity, int requestCode) {
		this.requestReadPermissions(activity, requestCode, null);
	}

	/**
	 * The object must be an Activity or a support Fragment. The public overloads guarantee this;
	 * any other type leaves the request null.
	 */
	private void requestReadPermissions(Object activityOrFragment,
			int requestCode, Session.StatusCallback callback) {
		Context context = null;
		if (activityOrFragment instanceof Fragment) {
			context = ((Fragment) activityOrFragment).getActivity();
		} else {
			context = (Activity) activityOrFragment;
		}

		if (isSessionOpen(context, true, false)) {
			Session session = Session.getActiveSession();
			List<String> permissions = requiredPermissions();
			Session.NewPermissionsRequest newPermissionsRequest = null;

			if (activityOrFragment instanceof Activity) {
				newPermissionsRequest = new Session.NewPermissionsRequest(
						(Activity) activityOrFragment, permissions);
			} else if (activityOrFragment instanceof Fragment) {
				newPermissionsRequest = new Session.NewPermissionsRequest(
						(Fragment) activityOrFragment, permissions);
			}
			newPermissionsRequest.setRequestCode(requestCode);

			if (callback != null) {
				newPermissionsRequest.setCallback(callback);
			}

			session.requestNewReadPermissions(newPermissionsRequest);
		}
	}

	/**
	 * An open active session returns true without touching the session. Otherwise openActivity is
	 * passed as both the login and openActivity flags. For example, isSessionOpen(ctx, true,
	 * false) calls openSession(ctx, false, false), which opens only from a cached token.
	 */
	public boolean isSessionOpen(Context context, boolean login,
			boolean openActivity) {
		Session session = Session.getActiveSession();

		if ((session != null) && (session.isOpened())) {
			return true;
		}
		if (login) {
			return this.openSession(context, openActivity, openActivity);
		} else {
			return false;
		}
	}

	/**
	 * Runs on each session state change. An exception is only logged. An open session fetches the
	 * profile, and a closed one clears the token, FBUser, CurrentAuthToken and User before
	 * reporting signed out with message id 0.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (exception != null) {
				Log.e(TAG, "Facebook Status Callback Exception:"
						+ exception.getMessage());
			} else {
				if (session.isOpened()) {

					// if the session is open, read the user information
					Request.GraphUserCallback userCallback = new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								Globals.FBUser = user;

								new LoginAsync().execute();
							}
						}
					}; // create callback for user data

					Request request = Request.newMeRequest(session, userCallback); // and
																					// prepare
																					// request
					Bundle params = new Bundle();
					// The fields are named explicitly so that the gender, birthday and email read
					// by the getXFromFBUser helpers are present in the result.
					params.putString("fields",
							"id,name,first_name,last_name,gender,birthday,email");
					request.setParameters(params);
					request.executeAsync();
				} else if (session.isClosed()) {
					// close and clear the token information
					session.closeAndClearTokenInformation();
					Globals.FBUser = null;
					Globals.CurrentAuthToken = null;
					Globals.User = null;
					if (state == SessionState.CLOSED_LOGIN_FAILED) {
					}
					EllaDexRunner.getInstance().onAuthenticationStateChanged(
							false, 0);
				}
			}
		}
	};

	/**
	 * A null error does nothing; otherwise a dialog is always shown. Code 506 uses the duplicate
	 * title and message, an error that should be shown to the user keeps the generic title with
	 * the SDK's message, and anything else is logged and shown with the generic pair.
	 */
	public void handleAPICallError(FacebookRequestError error, Activity a) {
		if (error != null) {

			int title = R.string.alert_facebook_error_generic_title;
			int message = R.string.alert_facebook_error_generic_message;

			if (error.getErrorCode() == 506) {

				title = R.string.alert_facebook_error_duplicate_title;
				message = R.string.alert_facebook_error_duplicate_message;

			} else if (error.shouldNotifyUser()) {
				message = error.getUserActionMessageId();

			} else {
				Log.d(TAG, "Unexpected error posting to open graph:"
						+ error.toString());
			}

			new AlertDialog.Builder(a).setMessage(message).setTitle(title)
					.setPositiveButton(R.string.alert_button_ok, null)
					.setCancelable(true).show();
		}
	}

	/**
	 * Matches MALE or FEMALE in any case; a null or any other value gives UNKNOWN, so the result
	 * is never null.
	 */
	public static Gender getGenderFromFBUser(GraphUser fbUser) {
		Gender g = null;
		String sGender = (String) fbUser.getProperty("gender");
		if ((sGender != null) && (sGender.equalsIgnoreCase("MALE"))) {
			g = Gender.MALE;
		} else if ((sGender != null) && (sGender.equalsIgnoreCase("FEMALE"))) {
			g = Gender.FEMALE;
		} else {
			g = Gender.UNKNOWN;
		}
		return g;
	}

	/**
	 * The date is parsed as MM/dd/yyyy in UTC, so it lands at midnight UTC whatever the device
	 * time zone. A missing birthday, or one without all three parts, returns null.
	 */
	public static Date getDoBFromFBUser(GraphUser fbUser) {
		Date dob = null;

		SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy",
				Locale.US);
		dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			String fbDob = fbUser.getBirthday();
			if (fbDob != null) {
				dob = dateformat.parse(fbDob);
			}
		} catch (ParseException e) {
		}
		return dob;
	}

	/**
	 * Returns an empty string instead of null, which is why callers test length() == 0.
	 */
	public static String getEmailFromFBUser(GraphUser fbUser) {
		String email = null;
		if (fbUser.getProperty("email") != null) {
			email = fbUser.getProperty("email").toString();
		}
		if (email == null) {
			email = "";
		}
		return email;
	}

	/**
	 * Runs in the background in two stages. Any exception during authentication or GetUser maps to
	 * the generic message. In the profile sync stage, only WebFaultException is caught.
	 */
	private class LoginAsync extends
			AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

		@Override
		protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
			WebServiceHandler ws = new WebServiceHandler(
					mContext.getApplicationContext());
			try {
				Globals.CurrentAuthToken = ws
						.AuthenticateUserUsingFacebookCredentials(
								Session.getActiveSession(), Globals.FBUser,
								true);

				Globals.User = ws.GetUser();
			} catch (Exception e) { // also catches generic exceptions when calling the webservice
				return new AsyncTaskResult<Boolean>(e,
						R.string.alert_login_error_generic_message);
			}

			try {
				String fbEmail = getEmailFromFBUser(Globals.FBUser);
				Date fbDoB = getDoBFromFBUser(Globals.FBUser);
				Gender fbGender = getGenderFromFBUser(Globals.FBUser);
				// The update is skipped only when all five fields agree. An empty Facebook email
				// counts as a match, and DoB matches when both values are null or equal. For
				// example, a stored DoB with a null Facebook DoB is a mismatch and triggers an
				// update.
				if (((Globals.User.Email.equals(fbEmail))
						|| (fbEmail.length() == 0))
						&& (Globals.User.Firstname.equals(Globals.FBUser
								.getFirstName()))
						&& (Globals.User.LastName.equals(Globals.FBUser
								.getLastName()))
						&& (((Globals.User.DoB != null) && (Globals.User.DoB.equals(fbDoB)))
								|| ((Globals.User.DoB == null) && (fbDoB == null)))
						&& Globals.User.UserGender.equals(fbGender)) {
					// nothing to do
				} else { // update the user with FB details
					// An empty email and a null DoB keep the stored values, so missing Facebook
					// fields never blank the user's data. Names and gender are always overwritten,
					// even when gender is UNKNOWN.
					if (fbEmail.length() != 0) {
						Globals.User.Email = fbEmail;
					}
					Globals.User.Firstname = Globals.FBUser.getFirstName();
					Globals.User.LastName = Globals.FBUser.getLastName();
					if (fbDoB != null) {
						Globals.User.DoB = fbDoB;
					}
					Globals.User.UserGender = fbGender;

					ws.UpdateUser(Globals.User.Email, Globals.User.Firstname,
							Globals.User.LastName, Globals.User.DoB,
							Globals.User.MobileNo, Globals.User.UserGender,
							Globals.User.MarketingConsent);
				}
			} catch (WebServiceHandler.WebFaultException e) {
				// Code 501 from UpdateUser is reported as a duplicate email; any other fault code
				// gets the generic message.
				if (e.getCode() == 501) {
					return new AsyncTaskResult<Boolean>(e,
							R.string.alert_login_error_duplicate_email_message);
				} else {
					return new AsyncTaskResult<Boolean>(e,
							R.string.alert_login_error_generic_message);
				}
			}
			return new AsyncTaskResult<Boolean>(true);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Boolean> result) {
			// Runs on the UI thread. An error reports signed out with its message resource id;
			// success reports signed in with 0.
			if (result.getError() != null) {
				EllaDexRunner.getInstance().onAuthenticationStateChanged(
						false, result.getExceptionMessageResourceId());
			} else {
				EllaDexRunner.getInstance().onAuthenticationStateChanged(true,
						0);
			}
		}
	}
}
