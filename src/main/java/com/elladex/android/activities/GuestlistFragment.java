/*
 * An Android fragment that collects a guestlist request, loads the available guestlists in the
 * background to fill a spinner, and posts the request in a second background task. onCreateView
 * binds the views, starts the load and installs the listeners. The spinner listeners and the date
 * picker write the people, gender, guestlistId and dob fields, which sendGuestlistRequest and the
 * posting task read later. On success the form is cleared and the result layout replaces it, and
 * the result button switches back. onDestroyView cancels running tasks and dismisses the progress
 * dialog.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Session;
import com.elladex.android.Constants;
import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.GenericResponse;
import com.elladex.android.entities.Guestlist;
import com.elladex.android.enums.Gender;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GuestlistFragment extends Fragment {

	/**
	 * Argument key read in onActivityCreated; a positive id preselects the matching guestlist once
	 * the list has loaded.
	 */
	public final static String EXTRA_GUESTLIST_ID = "com.elladex.GUESTLIST_ID";
	private static final String TAG = "GuestlistFragment";
	
	/**
	 * Both task references are kept so onDestroyView can cancel whichever is still running.
	 */
	private AsyncEllaDexGuestlistRequest mAsyncGuestlistRequest;
	private AsyncGetGuestlists mAsyncGetGuestlists;
	private ProgressDialog progressDialog;
	/**
	 * Backs the guestlist spinner offset by one, because spinner item 0 is a hint; assigned only
	 * when the load task finishes.
	 */
	private List<Guestlist> mGuestlists;
	
	private EditText firstnameEditText;
	private EditText lastnameEditText;
	private EditText dobEditText;
	private EditText emailEditText;
	private EditText mobileNoEditText;
	private EditText commentsEditText;
	private Spinner guestlistSpinner;
	private TextView conditionsTextView;
	private Spinner peopleSpinner;
	private Button sendRequestButton;
	private Spinner genderSpinner;
	
	Calendar mCalendar;
	/**
	 * Tells updateDateText which field the picker edits; only 1 (the date of birth) is handled.
	 */
	int dateFieldVal;
	private TextView resultTextView;
	private Button resultSubmitButton;
	private int seedGuestlistId;
	
	private String firstname;
	private String lastname;
	private String email;
	private String mobileNo;
	private Date dob;
	private String comments;
	/**
	 * Zero means no guestlist is chosen, and validation rejects it.
	 */
	private int guestlistId = 0;
	private Gender gender;
	/**
	 * Zero means no party size is chosen; otherwise 1 to 10, taken from the spinner text.
	 */
	private int people;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_guestlist, container, false);
		
		// Layout 1
		guestlistSpinner = (Spinner) view.findViewById(R.id.guestlist_l1_spinnerGuestlist);
		conditionsTextView = (TextView) view.findViewById(R.id.guestlist_l1_txtConditions);
		peopleSpinner = (Spinner) view.findViewById(R.id.guestlist_l1_spinnerPeople);
		firstnameEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtFirstname);
		lastnameEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtLastname);
		dobEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtDoB);
		genderSpinner = (Spinner) view.findViewById(R.id.guestlist_l1_spinnerGender);
		emailEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtEmail);
		mobileNoEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtMobileNo);
		commentsEditText = (EditText) view.findViewById(R.id.guestlist_l1_txtComment);
		sendRequestButton = (Button) view.findViewById(R.id.guestlist_l1_btnSendRequest);

		// Layout 2
		resultTextView = (TextView) view.findViewById(R.id.guestlist_l2_txtMessage);
		resultSubmitButton = (Button) view.findViewById(R.id.guestlist_l2_btnSubmit);
		
		mAsyncGetGuestlists = new AsyncGetGuestlists();
		// The load starts before the view is attached, so the task's onPostExecute must cope with
		// a missing activity.
		mAsyncGetGuestlists.execute();
		
		// Eleven entries: a hint at index 0, then "1" to "10", so a position equals its count,
		// e.g. position 3 holds "3".
		String[] peopleItems = new String[11];
		peopleItems[0] = getString(R.string.guestlist_hint_people);
		for (int x = 0; x < 10; x++) {
			peopleItems[x + 1] = Integer.toString(x + 1);
		}
		ArrayAdapter<String> peopleAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, peopleItems);
		peopleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		peopleSpinner.setAdapter(peopleAdapter);
		peopleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) 
			{
				// Position 0 is the hint, so it counts as no selection.
				if (position == 0) {
					people = 0;
				} else {
					people = Integer.parseInt(spinnerAdapterView.getSelectedItem().toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinnerAdapterView) 
			{
				people = 0;
			}
		});

		String[] genderItems = new String[] { getString(R.string.guestlist_hint_gender), getString(R.string.gender_male), getString(R.string.gender_female) };
		
		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, genderItems);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(genderAdapter);
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) 
			{
				// The raw position goes to Gender.fromInteger, so the enum's numbering must follow
				// this item order: hint, male, female.
				gender = Gender.fromInteger(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinnerAdapterView) 
			{
				gender = Gender.UNKNOWN;
			}
		});
		
		// The calendar and the formatter in updateDateText both use UTC, so the shown day is the
		// picked day whatever the device zone.
		mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener()
		{
	        @Override
	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	        {
	            mCalendar.set(Calendar.YEAR, year);
	            mCalendar.set(Calendar.MONTH, monthOfYear);
	            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	            // Clearing the time fields makes dob exactly midnight UTC of the chosen day.
	            mCalendar.set(Calendar.HOUR_OF_DAY, 0);
	            mCalendar.set(Calendar.MINUTE, 0);
	            mCalendar.set(Calendar.SECOND, 0);
	            mCalendar.set(Calendar.MILLISECOND, 0);
	            updateDateText(dateFieldVal);
	        }
		};

		dobEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The picker opens on the calendar's current value: today at first, the last
				// picked date afterwards.
				new DatePickerDialog(getActivity(), date, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH)).show();
				// Setting this after show() still works because onDateSet only runs later, when
				// the user confirms a date.
				dateFieldVal = 1;
			}
		});
		
		sendRequestButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				sendGuestlistRequest();
			}
		});
		
		resultSubmitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showHideViews(R.id.guestlist_l1);
			}
		});

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Requires an arguments bundle; a missing key gives 0, meaning no preselection.
		seedGuestlistId = getArguments().getInt(EXTRA_GUESTLIST_ID, 0);
		
		// This allows user to hide the keyboard when they touch an unrelated part of the screen
		this.setupUI(getView().findViewById(R.id.guestlist_parent));
		
		// The form layout is shown first and the result layout is hidden.
		showHideViews(R.id.guestlist_l1);
	}
	
	@Override
	public void onDestroyView() {		
		
		// Running tasks are cancelled so their onPostExecute, which checks isCancelled(), returns
		// without touching views that no longer exist. The request's dialog goes with the view.
		if (mAsyncGetGuestlists != null && mAsyncGetGuestlists.getStatus() == AsyncTask.Status.RUNNING)
		{
			mAsyncGetGuestlists.cancel(true);
		}
		
		if (mAsyncGuestlistRequest != null && mAsyncGuestlistRequest.getStatus() == AsyncTask.Status.RUNNING)
		{
			mAsyncGuestlistRequest.cancel(true);
		}

		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Session session = Session.getActiveSession();
		// Forwards activity results to the active Facebook SDK session.
		session.onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	/**
	 * Reads and trims the text fields, then either shows one dialog naming every invalid field or
	 * shows a progress dialog and starts the posting task. Date of birth and gender are not
	 * checked here.
	 */
	private void sendGuestlistRequest()
	{
		// Get the fields.
		firstname = firstnameEditText.getText().toString().trim();
		lastname = lastnameEditText.getText().toString().trim();
		email = emailEditText.getText().toString().trim();
		mobileNo = mobileNoEditText.getText().toString().trim();
		comments = commentsEditText.getText().toString().trim();

		// Make sure fields validate.
		List<String> invalidFields = new ArrayList<String>();
		
		if (guestlistId == 0)
		{
			Log.d(TAG, "No guestlist selected");
			invalidFields.add("Guestlist");
		}
		
		if (people == 0)
		{
			invalidFields.add("Number of People");
		}

		// The pattern accepts an empty string, so the isEmpty test makes the name required; only
		// letters, spaces and hyphens pass.
		if (firstname.isEmpty() || !firstname.matches("^[a-zA-Z -]*$"))
		{
			invalidFields.add("First Name");
		}

		// Same rule as the first name, except that apostrophes are also allowed.
		if (lastname.isEmpty() || !lastname.matches("^[a-zA-Z '-]*$"))
		{
			invalidFields.add("Last Name");
		}

		if (email.isEmpty() || !email.matches("^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$"))
		{
			invalidFields.add("Email");
		}

		// Optional field: an empty string matches, and otherwise only digits and spaces pass.
		if (!mobileNo.matches("^[0-9 ]*$"))
		{
			invalidFields.add("Mobile Number");
		}

		if (invalidFields.size() > 0)
		{
			// Builds a comma-separated list of the invalid fields, e.g. "Email, Mobile Number",
			// for the message format string.
			String listString = "";
			String join = "";
			for (String s : invalidFields)
			{
				listString += join + s;
				join = ", ";
			}
			
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(String.format(getString(R.string.guestlist_dialog_validation_error_message), listString));
			dlgAlert.setTitle(R.string.guestlist_dialog_validation_error_title);
			dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			return;
		}
		
		// Indeterminate dialog; it is dismissed by the posting task's onPostExecute or by
		// onDestroyView.
		progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.guestlist_progress_dialog_text), true);

		// A fresh task is created for each send because an AsyncTask instance can be executed only
		// once.
		mAsyncGuestlistRequest = new AsyncEllaDexGuestlistRequest();
		mAsyncGuestlistRequest.execute();
	}
	
	/**
	 * Sets up touch listeners that hide the keyboard when a non-text view is touched.
	 * @param view the root of the view tree to set up
	 */
	public void setupUI(View view) 
	{
	
		//Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) 
	    {
	        // Each non-EditText view in the tree gets a listener, applied recursively below to
	        // every child of a ViewGroup.
	        view.setOnTouchListener(new View.OnTouchListener() 
	        {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) 
	            {
	            	Utils.hideSoftKeyboard(getActivity());
	                // Returning false leaves the touch unconsumed, so the view still handles it
	                // normally.
	                return false;
	            }
	        });
	    }
	
	    //If a layout contains nested views iterate and set up touch listeners for each
	    if (view instanceof ViewGroup) 
	    {
	
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
	        {
	            View innerView = ((ViewGroup) view).getChildAt(i);
	
	            setupUI(innerView);
	        }
	    }
	}	
	
	/**
	 * Makes exactly one of the two layouts visible; passing any other id hides both.
	 */
	private void showHideViews(int viewToShow)
	{
		View l1 = getView().findViewById(R.id.guestlist_l1);
		View l2 = getView().findViewById(R.id.guestlist_l2);
		
		l1.setVisibility(R.id.guestlist_l1 == viewToShow ? View.VISIBLE : View.GONE);
		l2.setVisibility(R.id.guestlist_l2 == viewToShow ? View.VISIBLE : View.GONE);
	}
	
	private void updateDateText(int val) {
		SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Constants.CURRENT_LOCALE);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Only the date-of-birth case exists: it shows the formatted date and stores the same
		// instant in dob.
		if (dateFieldVal == 1){
			dobEditText.setText(sdf.format(mCalendar.getTime()));
			dob = mCalendar.getTime();
		}
	}
	
	
	/**
	 * AsyncTask that loads the available guestlists from the web service
	 * and fills the guestlist spinner.
	 */
	private class AsyncGetGuestlists extends
			AsyncTask<Void, Integer, List<Guestlist>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected List<Guestlist> doInBackground(Void... params) {

			// A task cancelled before it starts skips the network call altogether.
			if (isCancelled()) {
				return null;
			}

			WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());

			List<Guestlist> guestlists = null;

			try {
				guestlists = ws.GetGuestlists();

				if (isCancelled()) {
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return guestlists;
		} // end doInBackground

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Guestlist> guestlists) {

			if (isCancelled()) {
				return;
			}
			
			Activity activity = getActivity();
		    if (activity == null) {
		        return;
		    }
			
			// A failed load is shown as no guestlists available.
			if (guestlists == null) {
				guestlists = new ArrayList<Guestlist>();
			}
			
			mGuestlists = guestlists;
			
			String[] guestlistItems;
			// With no guestlists the spinner holds one message item and no hint, so position 0
			// keeps guestlistId at 0.
			if (guestlists.size() == 0)
			{
				guestlistItems = new String[] { getString(R.string.guestlist_none_available) };
			} else {
				// Hint first, then names in list order, so spinner position p maps to mGuestlists
				// entry p - 1.
				guestlistItems = new String[guestlists.size() + 1];
				guestlistItems[0] = getString(R.string.guestlist_hint_date);
				for (int x = 0; x < guestlists.size(); x++)
				{
					guestlistItems[x + 1] = guestlists.get(x).GuestlistName;
					}
			}
			
			ArrayAdapter<String> guestlistAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, guestlistItems);
			guestlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			guestlistSpinner.setAdapter(guestlistAdapter);
			guestlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long id) 
				{
					// The size test covers the single "none available" item, which also sits at
					// position 0.
					if (mGuestlists.size() > 0 && position > 0) {
						Guestlist g = mGuestlists.get(position - 1);
						guestlistId = g.GuestlistId;
						conditionsTextView.setText(getString(R.string.guestlist_conditions_text, g.Conditions));
					} else {
						guestlistId = 0;
						conditionsTextView.setText("");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> spinnerAdapterView) 
				{
					guestlistId = 0;
					conditionsTextView.setText("");
				}
			});
			
			// Here we select the guestlist ID that was passed as a seed paramter.
			if (seedGuestlistId > 0)
			{
				// setSelection fires onItemSelected, which sets guestlistId and the conditions
				// text. If nothing matches, the hint stays selected; if several entries match, the
				// last one wins.
				for (int x = 0; x < mGuestlists.size(); x++)
				{
					Guestlist g = mGuestlists.get(x);
					if (g.GuestlistId == seedGuestlistId)
					{
						guestlistSpinner.setSelection(x + 1);
					}
				}
			}
		} // end onPostExecute
	} // end AsyncGetGuestlists

	/**
	 * AsyncTask that posts the guestlist request to the web service.
	 */
	private class AsyncEllaDexGuestlistRequest extends
			AsyncTask<Void, Integer, AsyncTaskResult<GenericResponse>> {
		@Override
		protected AsyncTaskResult<GenericResponse> doInBackground(Void... params) {

			// The fields sent below were written on the UI thread in sendGuestlistRequest before
			// execute, and nothing changes them while the request runs.
			WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());

			AsyncTaskResult<GenericResponse> result;
			try {
				GenericResponse response = ws.PostGuestlistRequest(guestlistId, firstname, lastname, dob, gender, email, mobileNo, people, comments);
				result = new AsyncTaskResult<GenericResponse>(response);

			} catch (Exception e) {
				// Any exception is wrapped in the result instead of thrown, so onPostExecute can
				// choose the error dialog.
				result = new AsyncTaskResult<GenericResponse>(e);
			}

			return result;
		} // end doInBackground

		@Override
		protected void onPostExecute(AsyncTaskResult<GenericResponse> result) {

			if (isCancelled()) {
				return;
			}

			// The dialog is dismissed before the activity check, so it closes even if the fragment
			// has been detached.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			Activity activity = getActivity();
		    if (activity == null) {
		        return;
		    }
		    
			// Check if an exception was generated.
			if (result.getError() != null) {

				if (result.getError() instanceof WebServiceHandler.WebFaultException) {
					WebServiceHandler.WebFaultException myError = (WebServiceHandler.WebFaultException) result.getError();

					// Fault code 1001 gets its own message with no title; other faults and
					// non-fault exceptions share the generic error dialog. In every error case the
					// form keeps its contents.
					if (myError.getCode() == 1001) {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
						dlgAlert.setMessage(R.string.exception_guestlist_closed);
						dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					} else {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
						dlgAlert.setMessage(R.string.guestlist_dialog_error_message);
						dlgAlert.setTitle(R.string.guestlist_dialog_error_title);
						dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
						dlgAlert.setCancelable(true);
						dlgAlert.create().show();
					}
				} else {
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
					dlgAlert.setMessage(R.string.guestlist_dialog_error_message);
					dlgAlert.setTitle(R.string.guestlist_dialog_error_title);
					dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
					dlgAlert.setCancelable(true);
					dlgAlert.create().show();
				}
				return;
			}

			// On success only the text fields and dob are cleared; the spinner choices,
			// guestlistId, people and gender stay for the next request.
			resultTextView.setText(getString(R.string.guestlist_result_message));
			
			firstnameEditText.setText("");
			lastnameEditText.setText("");
			dobEditText.setText("");
			dob = null;
			emailEditText.setText("");
			mobileNoEditText.setText("");
			commentsEditText.setText("");
			
			// The result layout replaces the form, and its button switches back through
			// showHideViews.
			showHideViews(R.id.guestlist_l2);
		} // end onPostExecute
	} // end AsyncEllaDexGuestlistRequest
}
