/*
 * Lets the user pick friends, send them an app invitation through a Facebook requests dialog, then
 * report the share to the loyalty web service and show the outcome. Tapping the friends field
 * opens PickerActivity, and onActivityResult reads the chosen users from Globals into
 * selectedFriends. The share button runs locationCheck, which may ask before sharing without a
 * position, and then shareApp; when the dialog returns a request id, AsyncEllaDexShare posts
 * friendIds, the coordinates and the message in the background. showHideViews swaps between the
 * form layout (l1) and the result layout (l2), and progressDialog is shared by the dialog
 * callback, the task and onDestroyView.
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

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.Utils;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Collection;

public class AppShareFragment extends Fragment {
	
	private static final String TAG = "AppShareFragment";
	/**
	 * Bundle key under which loyaltyAction is saved and restored when the fragment is recreated.
	 */
	private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";

	// Layout 1
	private EditText messageEditText;
	private TextView friendsTextView;
	private Button appshareButton;
	private TextView pointsTextView;
	
	// Layout 2
	private TextView resultTextView;
	private Button resultSubmitButton;
	
	// Instance variables
	private LoyaltyAction loyaltyAction;
	/**
	 * Set in shareApp before the task starts, so the text sent in the requests dialog is the same
	 * text the background post reads.
	 */
	private String message;	
	/**
	 * A position of 0,0 doubles as "no position" in locationCheck.
	 */
	private double latitude = 0.0D;	  					// GPS Position
	private double longitude = 0.0D;	
	private GPSTracker gps;
	private ProgressDialog progressDialog;

    /**
     * Filled from Globals when the picker returns; null or empty makes shareApp show the
     * no-friends alert instead of the dialog, and a successful post resets it to null.
     */
    private Collection<GraphUser> selectedFriends = null;
    /**
     * Rebuilt on every shareApp call and read by the background task when it posts.
     */
    private ArrayList<String> friendIds;
    /**
     * Kept so onDestroyView can cancel a post that is still running.
     */
    private AsyncEllaDexShare mAsyncAppShare;
	
	/**
	 * Request code for the picker; onActivityResult passes any other code to the active Facebook
	 * session.
	 */
	private static final int PICK_FRIENDS_ACTIVITY = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_appshare, container, false);
		
		// Determine whether advertising should be displayed
		boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");		
		AdvertView advert = (AdvertView) view.findViewById(R.id.advertView);
		if (advert != null) {
			advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
		}
				
		messageEditText = (EditText) view.findViewById(R.id.appshare_l1_txtMessage);
		friendsTextView = (TextView) view.findViewById(R.id.appshare_l1_txtFriends);
		appshareButton = (Button) view.findViewById(R.id.appshare_l1_btnShare);
		pointsTextView = (TextView) view.findViewById(R.id.appshare_l1_txtPoints);

		resultTextView = (TextView) view.findViewById(R.id.appshare_l2_txtMessage);
		resultSubmitButton = (Button) view.findViewById(R.id.appshare_l2_btnSubmit);		
		
		// Open friends picker activity
		friendsTextView.setFocusable(false);
		friendsTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPickerActivity(PickerActivity.FRIEND_PICKER, PICK_FRIENDS_ACTIVITY);
			}
		});
		
		// Handle onClick for share button
		appshareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				locationCheck();
			}
		});

		// Saved state wins over the runner's list; if neither gives an action, loyaltyAction stays
		// null and the points label is hidden.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
			// Return loyalty action from previous state
			loyaltyAction = savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
			Log.d(TAG, "LoyaltyAction retrieved from state:" + (loyaltyAction == null ? "null" : "not null"));
		} else if (EllaDexRunner.getInstance().getLoyaltyActions() != null) {
			// Get the Loyalty action entity from Globals
			loyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(), 
					LoyaltyActionType.APP_SHARE.getCode());
			Log.d(TAG, "LoyaltyAction retrieved from globals:" + (loyaltyAction == null ? "null" : "not null"));
		}
		if (loyaltyAction != null) {					
			// Update the points
			pointsTextView.setText(loyaltyAction.PointsText);
			pointsTextView.setVisibility(View.VISIBLE);
		} else {
			pointsTextView.setVisibility(View.GONE);
		}
		
		// Submit button
		resultSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHideViews(R.id.appshare_l1);
			}
		});
		
		// One tracker per view, released in onDestroyView; when no location is available, the
		// settings alert appears as soon as the view is built.
		gps = new GPSTracker(this.getActivity());
		if(!gps.canGetLocation()) {
			gps.showSettingsAlert();
		}

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Runs once the view exists, so getView() is non-null; keyboard-hiding touch listeners go
		// on the whole tree, and the form layout is shown first.
		setupUI(getView().findViewById(R.id.appshare_parent));    		    			
		showHideViews(R.id.appshare_l1);
	}	
	
	@Override
	public void onDestroyView() {
		// Cancelling the running post keeps its result from updating views that are being
		// destroyed. onPostExecute also checks isCancelled() before doing anything, so the
		// dialog is dismissed here.
		if (mAsyncAppShare != null && mAsyncAppShare.getStatus() == AsyncTask.Status.RUNNING) {
			mAsyncAppShare.cancel(true);
		}
		
		// Dismissing here keeps the dialog window from outliving the view that opened it.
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
		// Written only when non-null, so a later restore with no saved key falls back to the
		// runner's list.
		if (loyaltyAction != null) {
			outState.putParcelable(STATE_LOYALTY_ACTION, loyaltyAction);
		}
		super.onSaveInstanceState(outState);
	}	
		
	private void startPickerActivity(Uri data, int requestCode) {
		// The picker opens only when isSessionOpen returns true; otherwise the tap does nothing.
		if (EllaDexRunner.getInstance().getFB().isSessionOpen(this.getActivity(), true, true)) {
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
			Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
			break;
		}
	}	
	
	/**
	 * Builds the label from the first user plus a count, e.g. 1 user gives "with A", 2 give "with
	 * A and 1 other." and 3 give "with A and 2 others."; no users gives an empty label.
	 */
	private void displaySelectedFriends(int resultCode) {
		String results = "";		
		selectedFriends = Globals.getSelectedUsers();
		if (selectedFriends != null && selectedFriends.size() > 0) {
			results = "with " + selectedFriends.iterator().next().getName();
			if (selectedFriends.size() > 1) {
				results += " and " + (selectedFriends.size() - 1) + " other" + (selectedFriends.size() == 2 ? "" : "s") + ".";
			}
		}
		friendsTextView.setText(results);
	}
		
	private void locationCheck() {
	    
		// The position is read when the share button is clicked, not when the view is created.
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();	
			Log.d(TAG, "Location is Lat:" + latitude + " Lng:" + longitude);
		} else {
		    latitude = 0.0D;	
		    longitude = 0.0D;
		    Log.d(TAG, "No location available");
		}
	
		// The prompt appears only when no position is known and points would be awarded; Continue
		// shares without a position and Cancel drops the share. With a null action or zero points,
		// sharing goes ahead without asking.
		if (latitude == 0 && longitude == 0 && loyaltyAction != null && loyaltyAction.Points > 0) {
			// No location available - display alert
		    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(R.string.alert_no_location_message);
			dlgAlert.setTitle(R.string.alert_no_location_title);						
			
			// Cancel button
			dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   dialog.cancel();
		           }
		       });
			
			// Continue button
			dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   // Cancel this dialog && initiate share
		        	   dialog.cancel(); 		        	   
		        	   shareApp();
		           }
		       });
			
			final AlertDialog dlg = dlgAlert.create();
			dlg.show();
		} else {
			// There is location data or there are no points to be awarded - initiate share
			shareApp();
	    }
	}
	
	/**
	 * Nothing happens unless the Facebook session check passes.
	 */
	private void shareApp() {                    	
		if (EllaDexRunner.getInstance().getFB().isSessionOpen(this.getActivity(), true, true)) {
			friendIds = new ArrayList<String>();
			if (selectedFriends != null && selectedFriends.size() > 0) {
	            for (GraphUser user : selectedFriends) {
	                friendIds.add(user.getId());
	            }
	            String friendIdsCSV = TextUtils.join(",", friendIds);
	            // Shown before the requests dialog opens; it stays up until the dialog callback or
	            // the background task dismisses it.
	            progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.appshare_progress_dialog_text), true);

	            message = messageEditText.getText().toString();
	            // Empty input is replaced by the default message formatted with the app name.
	            if (TextUtils.isEmpty(message)) {
	            	message = getString(R.string.appshare_default_message, getString(R.string.app_name));
	            }
	            
	            Bundle params = new Bundle();
	            params.putString("message", message);
	            params.putString("title", getActivity().getString(R.string.appshare_top_text));
	            // Recipients as comma-joined ids, e.g. ids 11 and 22 give "11,22".
	            params.putString("to",  friendIdsCSV);

	            WebDialog requestsDialog = (
	                new WebDialog.RequestsDialogBuilder(getActivity(),
	                    Session.getActiveSession(),
	                    params))
	                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                            @Override
	                            public void onComplete(Bundle values,
	                                FacebookException error) {
	                                // Every error path dismisses the progress dialog; a cancel
	                                // exception is only logged, while any other error shows the
	                                // unable-to-process alert.
	                                if (error != null) {		                                	
		                                 if (progressDialog != null) {
	                						progressDialog.dismiss();
	                						progressDialog = null;	
	                					}
		                                if (error instanceof FacebookOperationCanceledException) {
		                                	Log.d(TAG, "Request Cancelled");
		                                } else {
		                                    Log.d(TAG, "Network Error");
		                                    Message.showUnableToProcessRequestAlert(getActivity());
		                                }
	                                } else {
	                                    final String requestId = values.getString("request");
	                                    // A request id means the invitation was sent, so the
	                                    // loyalty post starts; without one the dialog was closed
	                                    // and the share is dropped.
	                                    if (requestId != null) {		                	                     
	                                		Log.d(TAG, "Request sent");		                                		
	    		        					mAsyncAppShare = new AsyncEllaDexShare();
	    		        					mAsyncAppShare.execute();        
	                                    } else {
	                                        Log.d(TAG, "Request Cancelled");
	                        				if (progressDialog != null) {
	                        					progressDialog.dismiss();
	                        					progressDialog = null;	
	                        				}
	                                    }
	                                }   
	                            }
	                        })
	                    .build();
	            requestsDialog.show();
	        } else {            	
	        	Message.showAlert(getActivity(), R.string.appshare_dialog_no_friends_title, 
	        			R.string.appshare_dialog_no_friends_message);    		        			
	        }
		}
	}
	
    /**
     * Walks the view tree depth first and gives every view except an EditText a listener that
     * hides the soft keyboard; returning false leaves the touch to the view's normal handling, so
     * clicks still work.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                	Utils.hideSoftKeyboard(AppShareFragment.this.getActivity());
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }	   
	
	/**
	 * Wraps either the response or the thrown exception in an AsyncTaskResult, so failures reach
	 * the UI thread as data instead of being thrown on the background thread.
	 */
	private class AsyncEllaDexShare extends AsyncTask<Void, Integer, AsyncTaskResult<GenericLoyaltyResponse>> {

		@Override
		protected AsyncTaskResult<GenericLoyaltyResponse> doInBackground(Void... params) {
			WebServiceHandler ws = new WebServiceHandler(AppShareFragment.this.getActivity().getApplicationContext());				
			AsyncTaskResult<GenericLoyaltyResponse> result;
			try {
				// Any exception from the post is caught and becomes the task's error result.
				GenericLoyaltyResponse response = ws.PostAppShare(AccountProvider.FACEBOOK, Globals.FBUser.getId(), friendIds, latitude, longitude, message);
				result = new AsyncTaskResult<GenericLoyaltyResponse>(response);
			} catch (Exception e)  {
				result = new AsyncTaskResult<GenericLoyaltyResponse>(e);
			}										
			return result;
		}

		protected void onPostExecute(AsyncTaskResult<GenericLoyaltyResponse> result) {
			if (!this.isCancelled()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;	
				}
				// The fragment may be detached by now; with no activity, the result is dropped
				// after the progress dialog is closed.
				Activity act = AppShareFragment.this.getActivity();
				if (act != null) {					
					if (result.getError() != null) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(act);
						dlgAlert.setMessage(R.string.appshare_dialog_error_message);
						dlgAlert.setTitle(R.string.appshare_dialog_error_title);
						dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					} else {
						GenericLoyaltyResponse realResult = result.getResult();
						String message = "";
						
						// Code 0 with non-negative points earned gives the enabled text, and 2001,
						// 2002 and 2003 all give the disabled text; any other code leaves the
						// result text blank.
						if (realResult.LoyaltyResponseCode == 0 && realResult.getMyPointsEarned() >= 0) {
							// Loyalty is enabled
							message = act.getString(R.string.appshare_result_loyalty_enabled);
						} else if (realResult.LoyaltyResponseCode == 2001) {
							message = act.getString(R.string.appshare_result_loyalty_disabled);								
						} else if (realResult.LoyaltyResponseCode == 2002) {
							message = act.getString(R.string.appshare_result_loyalty_disabled);								
						} else if (realResult.LoyaltyResponseCode == 2003) {
							message = act.getString(R.string.appshare_result_loyalty_disabled);
						}
						
						// Clears the form and the selection so the next share starts empty, then
						// shows the result layout; its submit button returns to the form.
						resultTextView.setText(message);
						messageEditText.setText("");
						friendsTextView.setText("");
						selectedFriends = null;
						
						showHideViews(R.id.appshare_l2);
					}
				}
			}
		}
	}
		
	/**
	 * Both layouts are hidden first, so at most one is visible afterwards, and an id matching
	 * neither case leaves both hidden.
	 */
	private void showHideViews(int viewToShow) {
		View l1 = getView().findViewById(R.id.appshare_l1);
		View l2 = getView().findViewById(R.id.appshare_l2);
		
		l1.setVisibility(View.GONE);
		l2.setVisibility(View.GONE);
	
		switch (viewToShow) {
		case R.id.appshare_l1:
			l1.setVisibility(View.VISIBLE);
			break;			
		case R.id.appshare_l2:
			l2.setVisibility(View.VISIBLE);
			break;
		}
	}
}
