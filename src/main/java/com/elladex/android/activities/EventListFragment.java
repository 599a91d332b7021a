/*
 * Loads events from the web service on a background task and lists them in up to two sections:
 * featured events, when any are flagged, then every event. onActivityCreated sets the advert's
 * visibility from the fragment arguments, shows the spinner and starts the task, and onDestroyView
 * cancels the task if it is still running. onPostExecute hides the spinner and shows either the
 * no-content text or the list, whose taps open event details.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.adapters.EventListViewAdapter;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.entities.Event;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;
import com.elladex.android.widgets.AdvertView;

import java.util.Collections;
import java.util.List;

public class EventListFragment extends Fragment  {

	private AsyncGetEvents mAsyncGetEvents;

	@Override
	public  View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_event_list, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// see whether the advert should be displayed or not
		boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
		// Bundle.getBoolean gives false when the key is absent, so without that argument the
		// advert is hidden; a layout without an advertView skips the step.
		AdvertView advert = ((AdvertView)getView().findViewById(R.id.advertView));
		if (advert != null) advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
		
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.loading);
		progress.setVisibility(ProgressBar.VISIBLE);
		
		// An AsyncTask instance runs only once, so each call creates a fresh task and keeps it in
		// the field for onDestroyView to cancel.
		mAsyncGetEvents = new AsyncGetEvents();
		mAsyncGetEvents.execute();
	}
	
	@Override
	public void onDestroyView() {
	    // Only a running task is cancelled; passing true also interrupts the worker thread, and
	    // the isCancelled checks in the task keep it away from the destroyed view.
	    if (mAsyncGetEvents != null && mAsyncGetEvents.getStatus() == AsyncTask.Status.RUNNING) {
	        mAsyncGetEvents.cancel(true);
	    }
	    super.onDestroyView();
	}	
	
	private class AsyncGetEvents extends AsyncTask<Void, Integer, List<Event>> {

		@Override
		protected List<Event> doInBackground(Void... args) {
			List<Event> events = null;
			// Checked before and after the network call, so a task cancelled at either point
			// returns null.
			if (isCancelled()) {return null;}
			WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
			try {				
				// Any exception from the fetch is printed and leaves events null, which
				// onPostExecute shows as the no-content text.
				events = ws.GetEvents();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isCancelled()) {return null;}
			return events;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Event> events) {
			if (isCancelled()) {return;}
			Activity activity = getActivity();
			if (activity == null) return;
			View view = getView();
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.loading);
			progress.setVisibility(ProgressBar.GONE);
			ListView listView = (ListView) view.findViewById(R.id.mylist);
			TextView txtNoContent = (TextView) view.findViewById(R.id.txtNoContent);
			if (events == null || events.size() == 0) {
				listView.setVisibility(ListView.GONE);
				txtNoContent.setVisibility(TextView.VISIBLE);
			} else {
				listView.setVisibility(ListView.VISIBLE);
				txtNoContent.setVisibility(TextView.GONE);
	
				// fade-in animation
				Animation fadeIn = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fade_in);
				listView.startAnimation(fadeIn);
				
			    // Sorted in place, so the list given to the all-events section below keeps this
			    // order.
			    Collections.sort(events, (new Event()).new EventDateComparator(false));
			    
			    SectionedListAdapter adapter = new SectionedListAdapter(activity);
			    
			    // featured events
			    IPredicate<Event> isFeatured = new IPredicate<Event>() {
			    	public boolean apply(Event q) {
			    		return q.IsFeatured;
			    	}
			    };	
			    List<Event> featuredEvents = (List<Event>) Predicate.filter(events, isFeatured);
			    // Example: with five events of which two are featured, the list gets a featured
			    // section of two and a section of all five, so featured events appear twice; with
			    // none featured only the second section is added.
			    if (featuredEvents.size() > 0) {
				    EventListViewAdapter listAdapter = new EventListViewAdapter(activity, R.layout.listview_item_row_event, featuredEvents);
				    adapter.addSection(getString(R.string.event_list_section_header_featured), listAdapter);
			    }

			    // upcoming events
			    EventListViewAdapter listAdapter = new EventListViewAdapter(activity, R.layout.listview_item_row_event, events);
			    adapter.addSection(getString(R.string.event_list_section_header_upcoming), listAdapter);

			    listView.setAdapter(adapter);
			    	
				// Create a ListView-specific touch listener
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
	    			@Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long arg) 
	    			{
	    				try {
	    					Intent in = new Intent(EventListFragment.this.getActivity(), GenericFragmentActivity.class);
	    					Bundle myArgs = new Bundle();
	    					// position counts rows of the sectioned adapter; any exception from
	    					// the lookup, the cast or the launch is caught and printed, so the tap
	    					// then does nothing.
	    					Event clickedEvent = (Event) adapter.getItem(position);	    		
		    				myArgs.putParcelable("com.elladex.EVENT_DETAILS_EVENT", clickedEvent);
		    				in.putExtras(myArgs);
		    				// GenericFragmentActivity instantiates the fragment named here, hands
		    				// it these extras, including the event, as its arguments, and uses the
		    				// event title for the action bar.
		    				in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME, EventDetailsFragment.class.getName());
		    				in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE, clickedEvent.Title);
		    				startActivityForResult(in, 1);
		            	} catch (Exception e) {e.printStackTrace();}
	    			}
				});
			}
		}
	}
}
