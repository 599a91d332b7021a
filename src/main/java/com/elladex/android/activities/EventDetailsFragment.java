/*
 * Shows one event's title, date, venue, description and flyer, and a button that opens its guest
 * list when it has one. When the whole event is passed in the arguments it is shown at once.
 * Otherwise only its id is passed, and a background task fetches the event list and picks the
 * matching entry. The details layout stays hidden until showEvent fills it, and when no match is
 * found a dialog closes the host activity.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elladex.android.Constants;
import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.Event;
import com.elladex.android.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class EventDetailsFragment extends Fragment {

	public static final String EXTRA_EVENT_ID = "com.elladex.EVENT_ID";
	public static final String EXTRA_EVENT_DETAILS_EVENT = "com.elladex.EVENT_DETAILS_EVENT";
	
	/**
	 * Id searched for in the fetched list; 0 when the argument is absent.
	 */
	private int mEventId;
	private AsyncGetEvents mAsyncGetEvents;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_event_details, container, false);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Event event = getArguments().getParcelable(EXTRA_EVENT_DETAILS_EVENT);
		
		RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(R.id.RelativeLayout01);
		// Hidden until an event is available, so an empty details layout is never visible.
		relativeLayout.setVisibility(View.GONE);
		
		if (event != null) {
			showEvent(event);
		} else {
			mEventId = getArguments().getInt(EXTRA_EVENT_ID, 0);

			mAsyncGetEvents = new AsyncGetEvents();
			mAsyncGetEvents.execute();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling makes onPostExecute skip its work, so it never touches a view that has been
		// torn down.
		if (mAsyncGetEvents != null && mAsyncGetEvents.getStatus() == AsyncTask.Status.RUNNING)
			mAsyncGetEvents.cancel(true);
		
		super.onDestroyView();
	}
	
	private class AsyncGetEvents extends AsyncTask<Void, Integer, List<Event>> {

		@Override
		protected List<Event> doInBackground(Void... unused) {
			List<Event> result = null;
				if (isCancelled()) {
					result = null;
				} else {
					WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
		
					try {
						result = ws.GetEvents();
		
						if (isCancelled())
							result = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			return result;
		}

		@Override
		protected void onPostExecute(final List<Event> events) {
			if (!isCancelled()) {	
				final Activity activity = getActivity();
				if (activity != null) {
					if (events != null) {
						for (Event event : events) {
							// The first event with a matching id is shown, and the return skips
							// the no-event dialog.
							if (event.EventId == mEventId) {
								showEvent(event);
								return;
							}	
						}
					}
					
					// Reached when the list is null or has no match; OK finishes the host
					// activity.
					new AlertDialog.Builder(EventDetailsFragment.this.getActivity())
						.setTitle(EventDetailsFragment.this.getString(R.string.event_details_dialog_no_event_title))
						.setMessage(EventDetailsFragment.this.getString(R.string.event_details_dialog_no_event_text))
						.setPositiveButton(R.string.alert_button_ok,
	                		new DialogInterface.OnClickListener() {
	                    		public void onClick(DialogInterface dialog, int which) {
	                    			EventDetailsFragment.this.getActivity().finish();
	                    		}
	                		}
	            		).create().show();
				}
			}
		}
	}
	
	private void showEvent(final Event event) {
		RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(R.id.RelativeLayout01);
		relativeLayout.setVisibility(View.VISIBLE);
		
		TextView tvEventTitle = (TextView)getView().findViewById(R.id.txtEventTitle);
	    tvEventTitle.setText(event.Title);
	    
	    TextView tvEventDate = (TextView)getView().findViewById(R.id.txtEventDate);
	    // Formats the date in the app's locale as full weekday, day, full month name and year.
	    SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd, MMMM yyyy", Constants.CURRENT_LOCALE);
	    tvEventDate.setText(formatter.format(event.EventDate));
	    
	    TextView tvEventLocation = (TextView)getView().findViewById(R.id.txtEventLocation);
	    tvEventLocation.setText(event.VenueName);
	    
	    TextView tvEventDescription = (TextView)getView().findViewById(R.id.txtDescription);
	    tvEventDescription.setText(event.Description);
			
	    Button btnGuestlist = (Button)getView().findViewById(R.id.btnEventGuestlist);
	    // Only a positive guest list id shows the button, which opens GuestlistFragment inside
	    // GenericFragmentActivity and passes that id.
	    if (event.GuestlistId > 0) {
	    	btnGuestlist.setVisibility(View.VISIBLE);
	    	btnGuestlist.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	            	Intent in = new Intent(v.getContext(), GenericFragmentActivity.class);
	            	in.putExtra("com.elladex.GUESTLIST_ID", event.GuestlistId);
	            	in.putExtra("com.elladex.GENERIC_CLASSNAME", GuestlistFragment.class.getName());
	            	in.putExtra("com.elladex.GENERIC_TITLE", v.getContext().getString(R.string.guestlist_title_default));

					startActivityForResult(in, 1);
	        	}
	    	});
	    } else {
	    	btnGuestlist.setVisibility(View.GONE);
	    }
	    
		ImageView img = (ImageView)getView().findViewById(R.id.imgFlyer);
		ImageLoader imageLoader=new ImageLoader(getActivity());
        imageLoader.DisplayImage(event.FlyerImageUrl, img);
        
        // The flyer keeps its own aspect ratio at close to screen width. For example, a 1080-pixel
        // screen at density 3 subtracts 40/3 ≈ 13.3 to give a width of 1066, and a 600×900 flyer
        // (ratio 1.5) gets a height of about 1600.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final float scale = getResources().getDisplayMetrics().density;
        float width = metrics.widthPixels;
        float heightRatio = (event.FlyerImageHeight / (float)event.FlyerImageWidth);
        img.getLayoutParams().width = (int)(width - (40 / scale));
        img.getLayoutParams().height = (int)((width - (40 / scale)) * heightRatio);
	}
}
