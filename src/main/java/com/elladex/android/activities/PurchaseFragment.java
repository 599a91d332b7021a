/*
 * Lets the user record a purchase at the current venue for loyalty points, through a three-step
 * screen. onCreateView wires the buttons, picks the purchase loyalty action from saved state or
 * the runner's global list, and starts a GPS tracker. onActivityCreated then finds the section,
 * takes its first field as an optional extra data field and sets the venue id. Continue moves from
 * the first layout to the second. Validate reads the location, checks the inputs and runs a
 * background task that posts the purchase; the response picks the message for the third layout,
 * whose button returns to the first.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.FormField;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.enums.LoyaltyUserActionStatus;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Utils;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseFragment extends Fragment {

	private static final String TAG = "PurchaseFragment";

	/**
	 * Argument key for the section id read in onActivityCreated; a missing value gives 0.
	 */
	public static final String EXTRA_PURCHASE_SECTIONID = "com.elladex.PURCHASE_SECTIONID";
	
	private static final String STATE_VENUE_ID = "VenueId";
	private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";
	
	// Purchase details
	private String mVenueId;
	private Section mSection;
	private LoyaltyAction mLoyaltyAction;
	/**
	 * First field of the section, or null when the section has none. Its Value is filled either
	 * from the text box or by the spinner listener, and it is posted with the purchase.
	 */
	private FormField mDataFieldParams;
	/**
	 * A pair of zeros means no location is known; locationCheck writes them when no fix is
	 * available and posts them as they are.
	 */
	private double mLatitude = 0.0, mLongitude = 0.0;
	private double mPurchaseValue = 0.0;
	/**
	 * mPurchaseValue and mValidationCode are set on the UI thread in validatePurchase before the
	 * task starts, and are read on the worker thread.
	 */
	private String mValidationCode;
	
	
	/**
	 * Kept so onDestroyView can cancel a post that is still in flight.
	 */
	private AsyncEllaDexValidatePurchase mAsyncValidatePurchase;
	
	// UI
    private Button mContinueButton;
    private Button mValidateButton;
    private Button mResultSubmitButton;
    private EditText mValueEditText;
    private EditText mCodeEditText;
    private EditText mData1EditText;
    private TextView mPointsTextView1;
    private TextView mPointsTextView2;
    private TextView mResultTextView;
    private Spinner mData1Spinner;
    /**
     * Shown while the post runs; it is dismissed and cleared by onPostExecute or by onDestroyView,
     * whichever runs first.
     */
    private ProgressDialog mProgressDialog;
    
	private GPSTracker mGPS;
	

    public PurchaseFragment() {
    }
    
    private boolean isDataFieldPresent() {
    	return mDataFieldParams != null;
    }
    
    /**
     * A data field with at least one choice is shown as a spinner; one with no choices uses the
     * text box.
     */
    private boolean useDataFieldChoices() {
    	return (mDataFieldParams != null && mDataFieldParams.Choices.size() > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);
        
        // The fragment expects an arguments bundle carrying this flag and the section id.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        
        AdvertView advert = (AdvertView)view.findViewById(R.id.advertView);
        if(advert != null) {
        	advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
        }
        
        // Set up view references
		mContinueButton = (Button)view.findViewById(R.id.purchase_l1_btnSubmit);		
		mPointsTextView1 = (TextView)view.findViewById(R.id.purchase_l1_txtPoints);
		mValidateButton = (Button)view.findViewById(R.id.purchase_l2_btnSubmit);
		mValueEditText = (EditText)view.findViewById(R.id.purchase_l2_txtValue);
		mCodeEditText = (EditText)view.findViewById(R.id.purchase_l2_txtCode);
		mPointsTextView2 = (TextView)view.findViewById(R.id.purchase_l2_txtPoints);
		mData1EditText = (EditText)view.findViewById(R.id.purchase_l2_txtData1);
		mData1Spinner = (Spinner)view.findViewById(R.id.purchase_l2_spinnerData1);
		mResultTextView = (TextView)view.findViewById(R.id.purchase_l3_txtMessage);
		mResultSubmitButton = (Button)view.findViewById(R.id.purchase_l3_btnSubmit);
		
		// Set Event Handlers
		mContinueButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            showHideViews(R.id.purchase_l2);
	        }
	    });		
		mValidateButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            locationCheck();
	        }
	    });
		mResultSubmitButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            showHideViews(R.id.purchase_l1);
	        }
	    });
		
        
        // Set the points text
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
			// Saved state takes priority, so a recreated fragment keeps the same action even if
			// the runner's list has changed or is gone.
			mLoyaltyAction = (LoyaltyAction)savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
			Log.d(TAG, "LoyaltyAction retrieved from state:" + (mLoyaltyAction == null ? "null" : "not null"));
		} else if (EllaDexRunner.getInstance().getLoyaltyActions() != null) {
			mLoyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(
					EllaDexRunner.getInstance().getLoyaltyActions(), 
					LoyaltyActionType.PURCHASE.getCode());
			Log.d(TAG, "LoyaltyAction retrieved from globals:" + (mLoyaltyAction == null ? "null" : "not null"));
		}	
		// The same points text appears on both the first and second layouts; with no purchase
		// action both views are hidden.
		if (mLoyaltyAction != null) {
			String loyaltyText = mLoyaltyAction.PointsText;
			mPointsTextView1.setText(loyaltyText);
			mPointsTextView2.setText(loyaltyText);
			mPointsTextView1.setVisibility(View.VISIBLE);
			mPointsTextView2.setVisibility(View.VISIBLE);
		} else {
			mPointsTextView1.setVisibility(View.GONE);
			mPointsTextView2.setVisibility(View.GONE);
		}
		
		// The tracker is created with each view and stopped in onDestroyView. If location is not
		// available, the user is sent the settings prompt straight away.
		mGPS = new GPSTracker(getActivity());
		if (!mGPS.canGetLocation()) {
			mGPS.showSettingsAlert();
		}
		
        return view;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
		int sectionId = getArguments().getInt(EXTRA_PURCHASE_SECTIONID, 0);

		// When the runner has no sections, none of the setup below runs, so the layouts, the data
		// field and the venue id stay as they were.
		if (EllaDexRunner.getInstance().getSections() != null) { 
			mSection = Section.FilterSectionBySectionId(
					EllaDexRunner.getInstance().getSections(),
					sectionId);	 
			
			// Only the first of the section's fields becomes the extra data field.
			if (mSection.Fields.size() > 0) {
				mDataFieldParams = mSection.Fields.get(0);
			}
			
	        // Set up UI
			// Hide the soft keyboard when touching outside the text fields.
	        setupUI(getView().findViewById(R.id.purchase_parent));
			
			// Show the first layout
	        showHideViews(R.id.purchase_l1);
	        
	        // Setup the data field
	        setupDataField();
	        
	        // Set the display name for the purchase value field
	        SectionAttribute valueLabelAttr = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "PurchaseValueLabel");
	        
	        // With no PurchaseValueLabel attribute, the value box gets an empty hint.
	        String valueLabelText = "";
	        
	        if (valueLabelAttr != null) {
	        	valueLabelText = valueLabelAttr.Value;
	        }

	        mValueEditText.setHint(valueLabelText);
	
			// Set the Venue ID
			if (savedInstanceState != null && savedInstanceState.containsKey(STATE_VENUE_ID)) {
				mVenueId = savedInstanceState.getString(STATE_VENUE_ID);
				Log.d(TAG, "VenueId retrieved from state: " + mVenueId);
			} else {
				// Otherwise the numeric id of the runner's current venue is stored as text.
				mVenueId = String.valueOf(EllaDexRunner.getInstance().getVenue().VenueId);
				Log.d(TAG, "VenueId retrieved from EllaDexRunner: " + mVenueId);
			}
		}
				
	}

	@Override
    public void onDestroyView() {
    	// The purchase task is cancelled and GPS is stopped before the view goes away, so neither
    	// keeps working for a destroyed view. The task's dialog goes with the view.
    	if (mAsyncValidatePurchase != null) {
	    	if (mAsyncValidatePurchase.getStatus() == AsyncTask.Status.RUNNING) {
	            mAsyncValidatePurchase.cancel(true);
	    	}
    	}
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    	
		if (mGPS != null) {
			mGPS.stopUsingGPS();
		}
    	
    	super.onDestroyView();
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    Log.d(TAG, "onSaveInstanceState");
		
		// Only non-null values are saved; the restore code checks containsKey before reading them
		// back.
		if (mLoyaltyAction != null) {
			outState.putParcelable(STATE_LOYALTY_ACTION, mLoyaltyAction);
		}

		if (mVenueId != null) {
			outState.putString(STATE_VENUE_ID, mVenueId);
		}
		
	    super.onSaveInstanceState(outState);
	}
	
	private void locationCheck() {
		// The location is read when Validate is tapped, not when the fragment is created, so the
		// latest fix is the one posted.
		if (mGPS.canGetLocation()) {
			mLatitude = mGPS.getLatitude();
			mLongitude = mGPS.getLongitude();
			Log.d(TAG, "Location is Lat:" + mLatitude + " Lng:" + mLongitude);
		} else {
	        mLatitude = 0.0;
	        mLongitude = 0.0;
	        Log.d(TAG, "No location available");
		}
		
		// For example, with no fix and an action worth 10 points, the warning is shown: Continue
		// posts anyway with 0,0, and Cancel drops the attempt. An action worth 0 points, or no
		// action at all, skips the warning.
		if (mLatitude == 0.0 && mLongitude == 0.0 && mLoyaltyAction != null && mLoyaltyAction.Points > 0) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(R.string.alert_no_location_message);
			dlgAlert.setTitle(R.string.alert_no_location_title);
			dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					return;
				}
			});
			dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					validatePurchase();
				}
			});
			
			dlgAlert.create().show();
		} else {
			validatePurchase();
		}
	}
	
	private void validatePurchase() {
    	// Get input values
		mValidationCode = mCodeEditText.getText().toString();
		List<String> invalidFields = new ArrayList<String>();
		
		// Validate values
		if (mValidationCode.isEmpty()) {
			invalidFields.add("Validation Code");
		}
		
		try {
			// The value must parse as a double. For example, "12.50" gives 12.5, while "" or "abc"
			// marks Purchase Value invalid.
			mPurchaseValue = Double.parseDouble(mValueEditText.getText().toString());
		} catch (NumberFormatException e) {
			invalidFields.add("Purchase Value");
		}
		
		if (isDataFieldPresent()) {
			// With a spinner, Value has already been set by the selection listener, so only the
			// text box is copied here. An empty Value, including the spinner's prompt row, marks
			// the field invalid under its FieldName.
			if (!useDataFieldChoices()) {
				mDataFieldParams.Value = mData1EditText.getText().toString();
			}
			if (mDataFieldParams.Value.isEmpty()) {
				invalidFields.add(mDataFieldParams.FieldName);
			}
		}
		
		// Show an alert listing any invalid fields
		if (invalidFields.size() > 0) {
			String listString = "";
			String join = "";
			
			// Builds a comma-separated list; for example, ["Validation Code", "Purchase Value"]
			// becomes "Validation Code, Purchase Value".
			for (String s : invalidFields) {
				listString += join + s;
				join = ", ";
			}
			
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(String.format(getString(R.string.purchase_dialog_validation_error_message), listString));
			dlgAlert.setTitle(R.string.purchase_dialog_validation_error_title);
			dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		} else if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) { 
			// The dialog is opened before the task starts and is closed in the task's
			// onPostExecute.
			mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.purchase_progress_dialog_text), true);
            mAsyncValidatePurchase = new AsyncEllaDexValidatePurchase();
            mAsyncValidatePurchase.execute();
		}
	}
	
	/**
	 * Walks the whole view tree below the given root, recursing into every ViewGroup, so that
	 * touching anything other than a text box hides the keyboard.
	 */
	public void setupUI(View view) {

	    // Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {

	        view.setOnTouchListener(new View.OnTouchListener() {

	            public boolean onTouch(View v, MotionEvent event) {
	            	Utils.hideSoftKeyboard(getActivity());
	                // Returning false leaves the touch unconsumed, so clicks and other handling
	                // still happen.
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
	 * After each call exactly one of the three step layouts is visible; an id other than these
	 * three hides all of them.
	 */
	private void showHideViews(final int viewToShow) {
		View l1 = getView().findViewById(R.id.purchase_l1);
		View l2 = getView().findViewById(R.id.purchase_l2);
		View l3 = getView().findViewById(R.id.purchase_l3);
		
		l1.setVisibility(R.id.purchase_l1 == viewToShow ? View.VISIBLE : View.GONE);
		l2.setVisibility(R.id.purchase_l2 == viewToShow ? View.VISIBLE : View.GONE);
		l3.setVisibility(R.id.purchase_l3 == viewToShow ? View.VISIBLE : View.GONE);
	}
	
	private void setupDataField() {
		if (isDataFieldPresent()) {
			if (useDataFieldChoices()) {
				mData1EditText.setVisibility(View.GONE);
				// Row 0 of the spinner is the field name, used as a prompt, so spinner positions
				// are shifted by one from the Choices list.
				ArrayList<String> choices = new ArrayList<String>();
				choices.add(mDataFieldParams.FieldName);
				for (int i = 0; i < mDataFieldParams.Choices.size(); i++) {
					choices.add(mDataFieldParams.Choices.get(i).DisplayText);
				}
				ArrayAdapter<String> choicesAdapter = 
						new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, choices.toArray(new String[choices.size()]));
				choicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mData1Spinner.setAdapter(choicesAdapter);
				mData1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> spinnerAdapterView,
							View view, int position, long id) {
						// For example, position 0 clears Value, and position 2 takes the Value of
						// Choices.get(1).
						if (position == 0) {
							mDataFieldParams.Value = "";
						} else {
							mDataFieldParams.Value = mDataFieldParams.Choices.get(position - 1).Value;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
						mDataFieldParams.Value = "";
					}
				});
				
			} else {
				// In text mode the field name becomes the hint of the text box.
				mData1Spinner.setVisibility(View.GONE);
				mData1EditText.setHint(mDataFieldParams.FieldName);
			}
		} else {
			// With no data field both inputs are hidden and nothing extra is posted.
			mData1EditText.setVisibility(View.GONE);
			mData1Spinner.setVisibility(View.GONE);
		}
	}
	
	private class AsyncEllaDexValidatePurchase extends AsyncTask<Void, Integer, AsyncTaskResult<GenericLoyaltyResponse>> {
		
	    /** The system calls this to perform work in a worker thread and
	      * delivers it the parameters given to AsyncTask.execute() */
	    protected AsyncTaskResult<GenericLoyaltyResponse> doInBackground(Void... o) {
	    	// Reads the fields that validatePurchase set on the UI thread; getActivity() must
	    	// still return the activity when the task starts.
	    	WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
	        AsyncTaskResult<GenericLoyaltyResponse> result;
        
            try {
            	ArrayList<HashMap<String, String>> fields = new ArrayList<HashMap<String, String>>();

            	// At most one data field map is sent; without a data field an empty list is
            	// posted.
            	if (isDataFieldPresent()) {
            		fields.add(mDataFieldParams.getDataForPost());
            	}
            	
				// Every input goes into one PostPurchase call, including the coordinates, which
				// are 0,0 when unknown. Any exception becomes the result's error.
				GenericLoyaltyResponse response = ws.PostPurchase(
					AccountProvider.GETANIGHTLIFE, 
					mVenueId, 
					AccountProvider.FACEBOOK, 
					Globals.FBUser.getId(), 
					mPurchaseValue, 
					mValidationCode, fields,
					mLatitude, mLongitude);
				
				result = new AsyncTaskResult<GenericLoyaltyResponse>(response);				
			} catch (Exception e) {
				result = new AsyncTaskResult<GenericLoyaltyResponse>(e);
			}
            
	        return result;
	    }

		/**
		 * Once doInBackground is finished this method is called on UI thread to update display with new data
		 */
	    protected void onPostExecute(AsyncTaskResult<GenericLoyaltyResponse> result) {
	    	// A cancelled task returns before touching the dialog, which onDestroyView has already
	    	// dismissed.
	    	if (isCancelled()) {
	    		return;
	    	}
	    	
	    	// The dialog is closed before the activity check, so it is cleared even when the
	    	// fragment has since left its activity.
	    	if (mProgressDialog != null) {
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
	    	}
	    	
	    	Activity activity = getActivity();
	    	if (activity == null) {
	    		return;
	    	}
	    	
            // Any error from the post shows a generic failure dialog and leaves the second layout
            // and its inputs as they were.
            if (result.getError() != null) {
        		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        		dlgAlert.setMessage(R.string.purchase_dialog_error_message);
        		dlgAlert.setTitle(R.string.purchase_dialog_error_title);
        		dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
        		dlgAlert.setCancelable(true);
        		dlgAlert.create().show();
            } else {
            	GenericLoyaltyResponse realResult = result.getResult();
            	String message = "";
            	// With response code 0 and points earned, status VALID or PENDING picks a message
            	// with the count and an "s" suffix unless the count is exactly 1; for example, 3
            	// gives "3" and "s". Any other status reports no points.
            	if (realResult.LoyaltyResponseCode == 0 && realResult.getMyPointsEarned() > 0) {
            		if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.VALID) {
            			message = activity.getString(
            				R.string.purchase_result_points_valid,
            				String.valueOf(realResult.getMyPointsEarned()),
            				realResult.getMyPointsEarned() == 1 ? "" : "s");
		       		} else if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.PENDING) {
		       			message = activity.getString(
	               			R.string.purchase_result_points_pending,
	               			String.valueOf(realResult.getMyPointsEarned()),
	           				realResult.getMyPointsEarned() == 1 ? "" : "s");
		       		} else {
            			message = activity.getString(R.string.purchase_result_no_points);
            		}
       				
           		} else if (realResult.LoyaltyResponseCode == 2001 || realResult.LoyaltyResponseCode == 0) {
           			message = activity.getString(R.string.purchase_result_no_points);
           		} else if (realResult.LoyaltyResponseCode == 2002) {
           			message = activity.getString(R.string.purchase_result_limit_reached);
           		} else if (realResult.LoyaltyResponseCode == 2003) {
           			message = activity.getString(R.string.purchase_result_proximity_exceeded);
           		} else if (realResult.LoyaltyResponseCode == 2004) {
           			// Code 2004 keeps the user on the second layout with the inputs intact so the
           			// code can be entered again.
           			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
           			dlgAlert.setMessage(R.string.purchase_result_invalid_validation_code);
           			dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
           			dlgAlert.setCancelable(true);
           			dlgAlert.create().show();
           			return;
           		}
            	
           		// The inputs are cleared before the result step is shown, so the next purchase
           		// starts with blank boxes.
           		mResultTextView.setText(message);
           		mValueEditText.setText("");
           		mCodeEditText.setText("");
           		mData1EditText.setText("");
	           		
           		showHideViews(R.id.purchase_l3);
            }
        } 
	}

}
