/*
 * Loads galleries from the web service on a background task, sorts them with the date comparator
 * and lists them under one header per month and year. onActivityCreated sets the advert's
 * visibility from the fragment arguments, shows the spinner and starts the task, which
 * onDestroyView cancels if it is still running. onPostExecute hides the spinner, shows the
 * no-content text for a null or empty result, and otherwise builds a SectionedListAdapter whose
 * tapped items open GalleryActivity.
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

import com.elladex.android.Constants;
import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.adapters.GalleryListViewAdapter;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.entities.Gallery;
import com.elladex.android.widgets.AdvertView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryListFragment extends Fragment  {

	private AsyncGetGalleries mAsyncGetGalleries;

	@Override
	public  View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.fragment_gallery_list, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// see whether the advert should be displayed or not
		boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
		// Bundle.getBoolean gives false for an absent key, so the advert is then hidden; a layout
		// without an advertView skips the step.
		AdvertView advert = ((AdvertView)getView().findViewById(R.id.advertView));
		if (advert != null) advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
		
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.loading);
		progress.setVisibility(ProgressBar.VISIBLE);
		
		// A fresh task each time, as an AsyncTask runs only once; the field lets onDestroyView
		// cancel it.
		mAsyncGetGalleries = new AsyncGetGalleries();
		mAsyncGetGalleries.execute();
		
	}

	@Override
	public void onDestroyView() {
	    if (mAsyncGetGalleries != null && mAsyncGetGalleries.getStatus() == AsyncTask.Status.RUNNING) {
	        mAsyncGetGalleries.cancel(true);
	    }
	    super.onDestroyView();
	}	
	
	
	private class AsyncGetGalleries extends AsyncTask<Void, Integer, List<Gallery>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected List<Gallery> doInBackground(Void... args) {
			List<Gallery> galleries = null;
			// Checked before and after the network call, so a task cancelled at either point
			// returns null.
			if (isCancelled()) {return null;}
			WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
			try {				
				// An exception is printed and leaves galleries null, which is shown later as the
				// no-content text.
				galleries = ws.GetGalleries();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (isCancelled()) {return null;}
			return galleries;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<Gallery> galleries) {
			if (isCancelled()) {return;}
			Activity activity = getActivity();
			// A detached fragment has no activity, so the result is dropped.
			if (activity == null) return;
			View v = getView();
			ProgressBar progress = (ProgressBar) v.findViewById(R.id.loading);
			progress.setVisibility(ProgressBar.GONE);
			ListView listView = (ListView) v.findViewById(R.id.mylist);
			TextView txtNoContent = (TextView) v.findViewById(R.id.txtNoContent);
			if (galleries == null || galleries.size() == 0) {
				listView.setVisibility(ListView.GONE);
				txtNoContent.setVisibility(TextView.VISIBLE);
			} else {
				listView.setVisibility(ListView.VISIBLE);
				txtNoContent.setVisibility(TextView.GONE);
				
				// fade-in animation
				Animation fadeIn = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fade_in);
				listView.startAnimation(fadeIn);
				
			    Collections.sort(galleries, (new Gallery()).new GalleryDateComparator(true));
			    
			    // group the galleries by month/year of event
			    LinkedHashMap<String, ArrayList<Gallery>> sections = new LinkedHashMap<String, ArrayList<Gallery>>();
			    for (Gallery g : galleries) {
			    	// The key holds month name and year in Constants.CURRENT_LOCALE, so the same
			    	// month in two years makes two sections, and galleries with one label share a
			    	// section even when the sort does not place them next to each other.
			    	String sectionName = new SimpleDateFormat("MMMM yyyy", Constants.CURRENT_LOCALE).format(g.GalleryDate);
			    	if (!sections.containsKey(sectionName)) {
			    		sections.put(sectionName, new ArrayList<Gallery>());
			    	}
			    	ArrayList<Gallery> list = sections.get(sectionName);
			    	if (list != null) {
			    		list.add(g);
			    	}
			    }
			    
			    // set up adapter to display galleries
			    SectionedListAdapter adapter = new SectionedListAdapter(activity); 

			    // LinkedHashMap iterates in insertion order, so sections appear in the order their
			    // first gallery had after sorting; for example, two galleries in one month
			    // followed by one in an earlier month give a section of two, then a section of
			    // one.
			    for (Map.Entry<String, ArrayList<Gallery>>kvp : sections.entrySet()) {
			    	GalleryListViewAdapter listAdapter = new GalleryListViewAdapter(activity, R.layout.listview_item_row_gallery, kvp.getValue());
			    	adapter.addSection(kvp.getKey(), listAdapter);
			    }
			    
			    listView.setAdapter(adapter);
			    	
				// Create a ListView-specific touch listener
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					
	    			@Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long arg) 
	    			{
	    				try {
	    					Intent in = new Intent(GalleryListFragment.this.getActivity(), GalleryActivity.class);
	    					// position counts rows of the sectioned adapter; any exception from
	    					// the lookup, the cast or the launch is printed and the tap does
	    					// nothing.
	    					Gallery gallery = (Gallery) adapter.getItem(position);
	    					// GalleryActivity reads this Gallery back from the intent to set its
	    					// title and to fetch photos by its GalleryId.
	    					in.putExtra(GalleryActivity.EXTRA_GALLERY_GALLERY, gallery);
	    					startActivityForResult(in, 1);
	            	    } catch(Exception e) {e.printStackTrace();}
	    			}
				});
			}
			
		}

	}
	
}
