/*
 * An image view that fetches adverts in a background task as soon as it is constructed, then shows
 * one picked at random. When clicked, it opens event details if the shown advert links to an
 * event. onPostExecute hands the chosen advert to showAdvert, which stores it in mCurrentAdvert
 * for the click listener to read. When there are no adverts or the fetch fails, a fallback banner
 * drawable is shown instead.
 */
package com.elladex.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.activities.EventDetailsFragment;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.entities.Advert;
import com.elladex.android.lazylist.ImageLoader;

import java.util.List;
import java.util.Random;

public class AdvertView extends ImageView {
	
	private static final String TAG = AdvertView.class.getSimpleName();

	Context context;
	private AsyncGetAdverts mAsyncGetAdverts;
	private Advert mCurrentAdvert;

	public AdvertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Construct advert view
        sharedConstructing(context);
	}
	
	public AdvertView(Context context) {
        super(context);
        
        // Construct advert view
        sharedConstructing(context);
	}
	
	private void sharedConstructing(Context context) {
		// Enable this view to recieve click events
		super.setClickable(true);
		
		this.context = context;
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "Advert clicked");
				
				 // Only link type 1 is handled. A LinkUrl that does not parse as an integer leaves
				 // eventId at 0, and the activity still opens.
				 if (mCurrentAdvert != null && mCurrentAdvert.LinkType == 1) {
					 int eventId = 0;
					 try { 
						 eventId = Integer.parseInt(mCurrentAdvert.LinkUrl); 
					 } 
					 catch(NumberFormatException e) { }
					// Open event details
					Intent in = new Intent(v.getContext(), GenericFragmentActivity.class);
					in.putExtra("com.elladex.EVENT_ID", eventId);
					in.putExtra("com.elladex.GENERIC_CLASSNAME", EventDetailsFragment.class.getName());
					in.putExtra("com.elladex.GENERIC_TITLE", v.getContext().getString(R.string.event_details_title_default));
					v.getContext().startActivity(in);
				 }
			}
		});
		
		// Start getting ad
		mAsyncGetAdverts = new AsyncGetAdverts();
		// The fetch starts from both constructors, so each view instance issues its own request.
		mAsyncGetAdverts.execute();
	}
	
	
	private void showAdvert(Advert advert) {
		mCurrentAdvert = advert;
		
		// Apply fixed scaling and THEN set image url with lazylist to support caching
		int width = getWidth();
    	// Width is 0 before layout, so the resize is skipped then. Otherwise height becomes
    	// width/3.2; for example, 320 px wide gives 100 px tall.
    	if (width > 0)
    	{
            getLayoutParams().height = (int) ((width / 3.2));
            setScaleType(ScaleType.FIT_XY);
    	}
    	
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        this.startAnimation(fadeIn);
        
        // A null advert, from an empty list or a failed fetch, shows the built-in banner instead
        // of loading a URL.
        if (advert != null) {
        	new ImageLoader(context).DisplayImage(advert.ImageUrl, this);
        } else {
        	this.setImageResource(R.drawable.banner_logo);
        }
	}
	
	
	private class AsyncGetAdverts extends AsyncTask<Void, Integer, List<Advert> > {
		@Override
		protected List<Advert> doInBackground(Void... args) {
			if (isCancelled()) return null;
			WebServiceHandler ws = new WebServiceHandler(context);
			List<Advert> adverts = null;
			try { 
				adverts = ws.GetAdverts();

				if (isCancelled()) return null;
			}
			catch (Exception e) {e.printStackTrace();}

			// Exceptions from the request are printed and swallowed, so null comes back and the
			// banner fallback follows.
			return adverts;
		}
		 
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		 
		@Override
		protected void onPostExecute(List<Advert> adverts) {
			
			// Do NOT redraw if request is cancelled
			if (isCancelled()) return;
			
			// Select a random advert
			Advert ad = null;
			if (adverts != null && adverts.size() > 0) {
				Random r = new Random();
				// nextInt(size) yields an index from 0 to size-1; with 3 adverts, index 0, 1 or 2
				// may be chosen.
				int randomNumber = r.nextInt(adverts.size());
				ad = adverts.get(randomNumber);
			}

			showAdvert(ad);
		}
	}
}
