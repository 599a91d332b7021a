/*
 * Lets the user check in at a place by posting to their Facebook feed, then reports the check-in
 * to the venue web service and shows any points earned. The check-in button calls locationCheck,
 * which reads a GPS fix and may ask the user to confirm before calling checkin. checkin checks the
 * message, the session and its permissions, then posts asynchronously to me/feed. On success it
 * either reads the post back for tagged friends or builds friendIds itself, then starts
 * AsyncEllaDexCheckin, which calls PostCheckin off the UI thread. The step fields (coordinates,
 * message, friendIds, fbPlaceId, selectedFriends, progressDialog) carry state along this chain,
 * and the task's result replaces the form layout l1 with the result layout l2.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Utils;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinFragment extends Fragment {

	private static final String TAG = "CheckinFragment";
	/**
	 * Request code for the friend picker; onActivityResult sends this code to
	 * displaySelectedFriends and passes every other code to the active Facebook session.
	 */
	private static final int PICK_FRIENDS_ACTIVITY = 1;
	private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";
	private static final String STATE_FB_PLACE_ID = "FBPlaceId";
	/**
	 * Passed with permission requests so their result comes back through the default branch of
	 * onActivityResult.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * checkin compares these with the active session's permissions and requests them when any is
	 * missing.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	private Button checkinButton;
	private TextView pointsTextView;
	private TextView resultTextView;
	private Button resultSubmitButton;
	private TextView friendsTextView;
	/**
	 * Page id of the place, used as the post's place and sent to the web service; restored from
	 * saved state or read from EllaDexRunner in onActivityCreated.
	 */
	private String fbPlaceId;
	/**
	 * When null, the points label is hidden and locationCheck never shows the no-location prompt.
	 */
	private LoyaltyAction loyaltyAction;
	private EditText messageEditText;
	private GPSTracker gps;
	/**
	 * Both coordinates stay 0 when there is no fix, and locationCheck treats 0,0 as no location.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Read from Globals when the picker returns and cleared after a successful check-in.
	 */
	private Collection<GraphUser> selectedFriends = null;
	/**
	 * Ids sent to the web service, taken either from the post's tags or as one "0" per selected
	 * friend.
	 */
	private ArrayList<String> friendIds;
	private String message;

	private ProgressDialog progressDialog;
	/**
	 * Kept so onDestroyView can cancel a task that is still running.
	 */
	private AsyncEllaDexCheckin mAsyncCheckin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_checkin, container,
				false);

		// Arguments must be present; getBoolean returns false when the key is absent, which hides
		// the advert.
		boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT"); 
        AdvertView advert = (AdvertView)view.findViewById(R.id.advertView);
        if (advert != null)
        	advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
		
		messageEditText = (EditText) view
				.findViewById(R.id.checkin_l1_txtStatus);
		friendsTextView = (TextView) view
				.findViewById(R.id.checkin_l1_txtFriends);
		checkinButton = (Button) view.findViewById(R.id.checkin_l1_btnCheckin);
		pointsTextView = (TextView) view.findViewById(R.id.checkin_l1_txtPoints);
		resultTextView = (TextView) view.findViewById(R.id.checkin_l2_txtMessage);
		resultSubmitButton = (Button) view.findViewById(R.id.checkin_l2_btnSubmit);

		friendsTextView.setFocusable(false);
		friendsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPickerActivity(PickerActivity.FRIEND_PICKER,
						PICK_FRIENDS_ACTIVITY);
			}
		});
		
		checkinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				locationCheck();
			}
		});

		// Saved state takes priority over globals, so a recreated fragment keeps the action it was
		// showing.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
			loyaltyAction = savedInstanceState
					.getParcelable(STATE_LOYALTY_ACTION);

			Log.d(TAG, "LoyaltyAction retrieved from state:"
					+ (loyaltyAction == null ? "null" : "not null"));
		} else {
			// When the global list is null, the action stays null and the points label is hidden
			// below.
			if (EllaDexRunner.getInstance().getLoyaltyActions() != null) {
				loyaltyAction = LoyaltyAction
						.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner
								.getInstance().getLoyaltyActions(),
								LoyaltyActionType.CHECKIN.getCode());

				Log.d(TAG, "LoyaltyAction retrieved from globals:"
						+ (loyaltyAction == null ? "null" : "not null"));
			}
		}

		if (loyaltyAction != null) {
			pointsTextView.setText(loyaltyAction.PointsText);
			pointsTextView.setVisibility(View.VISIBLE);
		} else {
			pointsTextView.setVisibility(View.GONE);
		}

		resultSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showHideViews(R.id.checkin_l1);
			}
		});

		// The tracker is stopped in onDestroyView. With location off, the user is offered
		// settings, but a check-in can still go ahead later with 0,0.
		gps = new GPSTracker(getActivity());
		if (!gps.canGetLocation()) {
			gps.showSettingsAlert();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both calls need the inflated view from getView(), so they run here; the form layout l1
		// is shown first.
		setupUI(getView().findViewById(R.id.checkin_parent));
		showHideViews(R.id.checkin_l1);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_FB_PLACE_ID)) {
			fbPlaceId = savedInstanceState.getString(STATE_FB_PLACE_ID);

			Log.d(TAG, "FBPlaceId retrieved from state: " + fbPlaceId);
		} else {
			fbPlaceId = EllaDexRunner.getInstance().getFBPlaceId();

			Log.d(TAG, "FBPlaceId retrieved from globals: " + fbPlaceId);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling makes onPostExecute skip its UI work, so it never touches views that have
		// been torn down. Its dialog goes with the view.
		if (mAsyncCheckin != null
				&& mAsyncCheckin.getStatus() == AsyncTask.Status.RUNNING)
			mAsyncCheckin.cancel(true);

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (gps != null) {
			gps.stopUsingGPS();
		}

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");

		// Only non-null values are saved, so on restore a missing key falls back to EllaDexRunner.
		if (loyaltyAction != null)
			outState.putParcelable(STATE_LOYALTY_ACTION, loyaltyAction);
		if (fbPlaceId != null)
			outState.putString(STATE_FB_PLACE_ID, fbPlaceId);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Does nothing unless the session check passes.
	 */
	private void startPickerActivity(Uri data, int requestCode) {
		if (EllaDexRunner.getInstance().getFB()
				.isSessionOpen(this.getActivity(), true, true)) {
			Intent intent = new Intent();
			intent.setData(data);
			intent.setClass(getActivity(), PickerActivity.class);
			startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_FRIENDS_ACTIVITY:
			displaySelectedFriends(resultCode);
			break;
		default:
			// Other codes, including REAUTH_ACTIVITY_CODE, are forwarded so the session can
			// complete its login or permission flow.
			Session session = Session.getActiveSession();
			if (session != null)
				session.onActivityResult(getActivity(), requestCode,
						resultCode, data);
			break;
		}
	}

	/**
	 * For three chosen friends this builds "with <first name> and 2 others."; with exactly two,
	 * "other" stays singular. A null or empty selection clears the label.
	 */
	private void displaySelectedFriends(int resultCode) {
		String results = "";

		selectedFriends = Globals.getSelectedUsers();
		if (selectedFriends != null && selectedFriends.size() > 0) {
			Iterator<GraphUser> friends = selectedFriends.iterator();
			results = "with " + friends.next().getName();
			if (selectedFriends.size() > 1) {
				results += " and " + (selectedFriends.size() - 1) + " other"
						+ (selectedFriends.size() == 2 ? "" : "s") + ".";
			}
		}
		friendsTextView.setText(results);
	}

	private void locationCheck() {
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			Log.d(TAG, "Location is Lat:" + latitude + " Lng:" + longitude);
		} else {
			latitude = 0;
			longitude = 0;

			Log.d(TAG, "No location available");
		}

		// A no-location check-in that would earn points is confirmed first. Only the continue
		// button calls checkin, and cancel ends the attempt. A real fix at exactly 0,0 also shows
		// this prompt.
		if (latitude == 0 && longitude == 0 && loyaltyAction != null && loyaltyAction.Points > 0) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(R.string.alert_no_location_message);
			dlgAlert.setTitle(R.string.alert_no_location_title);
			dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
				}
			});
			dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
					checkin();
				}
			});
			dlgAlert.create().show();	
		} else {
			checkin();
		}
	}

	/**
	 * When publish_actions is missing, this only requests it and posts nothing, so the user must
	 * tap check-in again after granting it.
	 */
	private void checkin() {
		message = messageEditText.getText().toString();

		// A required but empty message stops here with a dialog, before any session check.
		if (AppSettings.getFBCheckinMessageRequired() && message.length() == 0) {
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.checkin_dialog_no_status_message)
					.setPositiveButton(R.string.alert_button_ok, null)
					.setCancelable(true).show();
		} else {
			if (EllaDexRunner
					.getInstance()
					.getFB()
					.isSessionOpen(this.getActivity(), true, true)
					&& EllaDexRunner
							.getInstance()
							.getFB()
							.checkReadPermissions(this,
									REAUTH_ACTIVITY_CODE)) {

				List<String> permissions = Session.getActiveSession()
						.getPermissions();
				if (!permissions.containsAll(PERMISSIONS)) {
					requestPublishPermissions(Session.getActiveSession());
				} else {

					// Dismissed by whichever step ends the chain: an error callback, the task's
					// onPostExecute, or onDestroyView.
					progressDialog = ProgressDialog.show(
							getActivity(),
							"",
							getActivity()
									.getResources()
									.getString(
											R.string.checkin_progress_dialog_text),
							true);

					// Friend ids are joined with commas for the post's tags, so ids a and b become
					// "a,b"; with no friends, tags is sent as an empty string.
					String friendIdsCSV = "";
					ArrayList<String> tempFriendIds = new ArrayList<String>();
					if (selectedFriends != null && selectedFriends.size() > 0) {
						Iterator<GraphUser> friends = selectedFriends
								.iterator();
						while (friends.hasNext()) {
							GraphUser friend = friends.next();
							tempFriendIds.add(friend.getId());
						}
						friendIdsCSV = TextUtils.join(",", tempFriendIds);
					}

					// post a checkin to facebook
					Bundle params = new Bundle();
					params.putString("place", fbPlaceId); // The Page ID of the
															// physical location
					params.putString("message", message); // statement about the
															// user's location
					JSONObject coordinates = new JSONObject();
					// JSONObject.put throws only for NaN or infinite doubles; if it does, the post
					// still goes out with whatever keys were added.
					try {
						coordinates.put("latitude", latitude);
						coordinates.put("longitude", longitude);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					params.putString("coordinates", coordinates.toString());
					// comma separated id's of friends you are also with at the checkin.
					params.putString("tags", friendIdsCSV);

					// execute the request, and process the results
					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {
							// On error the chain stops here: the dialog is closed and no
							// web-service call is made.
							if (response.getError() != null) {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								EllaDexRunner.getInstance().getFB()
										.handleAPICallError(response.getError(), getActivity());
							} else {
								// post id is in the "id" property of the response
								String postId = (String) response
										.getGraphObject().getProperty("id")
										.toString();

								// With stream reading allowed, the post is fetched back to learn
								// which friends it tagged. Otherwise friendIds gets one "0" per
								// selected friend, so its length still matches the selection.
								if (AppSettings.getFBCanReadStream()) {
									retrievePostFromFacebook(postId);									
								} else {
									friendIds = new ArrayList<String>();
									if (selectedFriends != null) {
										for (int i = 0; i < selectedFriends.size(); i++) {
											friendIds.add("0");
										}
									}
									
									mAsyncCheckin = new AsyncEllaDexCheckin();
									mAsyncCheckin.execute();
								}
							}
						}
					};

					// The callback above runs when this request completes and continues the chain.
					Request request = new Request(
							Session.getActiveSession(), "me/feed",
							params, HttpMethod.POST, callback);
					request.executeAsync();
				}
			}
		}
	}

	/**
	 * Requests only the post's with_tags field, collects the id of each entry in its data array
	 * into friendIds, then starts the web-service task. A missing with_tags leaves the list empty,
	 * and a parse error keeps the ids read before it.
	 */
	private void retrievePostFromFacebook(String postId) {
		Request.Callback callback = new Request.Callback() {
			public void onCompleted(Response response) {
				if (response.getError() != null) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					EllaDexRunner.getInstance().getFB().handleAPICallError(response.getError(), getActivity());
				} else {
					friendIds = new ArrayList<String>();

					JSONObject tags = (JSONObject) response.getGraphObject()
							.getProperty("with_tags");

					if (tags != null) {
						try {
							JSONArray tagsArray = tags.getJSONArray("data");
							for (int i = 0; i < tagsArray.length(); i++) {
								friendIds.add(tagsArray.getJSONObject(i)
										.getString("id"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					mAsyncCheckin = new AsyncEllaDexCheckin();
					mAsyncCheckin.execute();
				}
			}
		};

		Bundle params = new Bundle();
		params.putString("fields", "with_tags");

		Request request = new Request(Session.getActiveSession(), postId,
				params, HttpMethod.GET, callback);
		request.executeAsync();
	}

	/**
	 * With a null session nothing is requested; the result comes back to onActivityResult under
	 * REAUTH_ACTIVITY_CODE.
	 */
	private void requestPublishPermissions(Session session) {
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					this, PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Walks the view tree depth-first and gives each non-EditText view a listener that hides the
	 * keyboard. Returning false lets the touch go on to the view's own handling, so buttons still
	 * respond.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Utils.hideSoftKeyboard(getActivity());
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView);
			}
		}
	}

	/**
	 * Shows l1 (form) or l2 (result) and hides the other; any other id hides both.
	 */
	private void showHideViews(int viewToShow) {
		View l1 = getView().findViewById(R.id.checkin_l1);
		View l2 = getView().findViewById(R.id.checkin_l2);

		l1.setVisibility(R.id.checkin_l1 == viewToShow ? View.VISIBLE
				: View.GONE);
		l2.setVisibility(R.id.checkin_l2 == viewToShow ? View.VISIBLE
				: View.GONE);
	}

	// Submits the checkin to the venue web service and shows the result.
	private class AsyncEllaDexCheckin
			extends
			AsyncTask<Void, Integer, AsyncTaskResult<GenericLoyaltyResponse>> {

		@Override
		protected AsyncTaskResult<GenericLoyaltyResponse> doInBackground(
				Void... unused) {
			// Any exception, including a detached activity or an unset user, is returned inside
			// the result rather than thrown, so onPostExecute can show the error dialog.
			AsyncTaskResult<GenericLoyaltyResponse> result;

			try {
				// Inside the try: a screen left while its Facebook post ran has no activity here.
				WebServiceHandler ws = new WebServiceHandler(
						getActivity().getApplicationContext());
				// Reads the fields set earlier in the chain; Globals.FBUser must already be set.
				GenericLoyaltyResponse response = ws.PostCheckin(
						AccountProvider.FACEBOOK, fbPlaceId,
						AccountProvider.FACEBOOK, Globals.FBUser.getId(),
						friendIds, latitude, longitude, message);

				result = new AsyncTaskResult<GenericLoyaltyResponse>(response);
			} catch (Exception e) {
				result = new AsyncTaskResult<GenericLoyaltyResponse>(e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(
				AsyncTaskResult<GenericLoyaltyResponse> result) {
			if (!isCancelled()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// After the dialog is closed, a result for a detached fragment is dropped.
				final Activity activity = getActivity();
				if (activity != null) {
					if (result.getError() != null) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
								activity);
						dlgAlert.setMessage(R.string.checkin_dialog_error_message);
						dlgAlert.setTitle(R.string.checkin_dialog_error_title);
						dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					} else {
						GenericLoyaltyResponse realResult = result.getResult();

						String message = "";
						// Code 0 with points shows the count with a plural suffix: 1 gives "" and
						// 3 gives "s". Code 0 without points and code 2001 share the no-points
						// text, 2002 and 2003 have their own texts, and any other code leaves the
						// message empty.
						if (realResult.LoyaltyResponseCode == 0
								&& realResult.getMyPointsEarned() > 0) {
							message = activity.getString(R.string.checkin_result_points, String.valueOf(realResult.getMyPointsEarned()), (realResult.getMyPointsEarned() == 1 ? "" : "s"));
						} else if (realResult.LoyaltyResponseCode == 2001 || realResult.LoyaltyResponseCode == 0) {
							message = activity.getString(R.string.checkin_result_no_points);
						} else if (realResult.LoyaltyResponseCode == 2002) {
							message = activity.getString(R.string.checkin_result_limit_reached);
						} else if (realResult.LoyaltyResponseCode == 2003) {
							message = activity.getString(R.string.checkin_result_proximity_exceeded);
						}

						// The form is reset and the result layout shown; its submit button
						// switches back to l1.
						resultTextView.setText(message);
						messageEditText.setText("");
						friendsTextView.setText("");
						selectedFriends = null;
						showHideViews(R.id.checkin_l2);
					}
				}
			}
		}
	}
}
