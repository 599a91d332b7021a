package com.elladex.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.elladex.android.R;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.adapters.ImagePagerAdapter;
import com.elladex.android.entities.Gallery;
import com.elladex.android.entities.Photo;
import com.elladex.android.extensions.EnableDisableViewPager;
import com.elladex.android.helpers.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over one gallery's large photos. The URL list is saved in instance state so
 * recreation does not fetch again.
 */
public class GalleryActivity extends Activity {
	public static final String EXTRA_GALLERY_GALLERY = "com.elladex.GALLERY_GALLERY";
	private static final String STATE_IMAGE_URLS = "imageUrls";
	private EnableDisableViewPager viewPager;
	private ProgressBar progressLoading;
	private String[] imageUrls = null;
	private AsyncGetPhotos mAsyncGetPhotos;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_gallery);
		
		progressLoading = (ProgressBar) findViewById(R.id.loading);
		progressLoading.setVisibility(ProgressBar.VISIBLE);
		
		// get gallery details from Intent
		Gallery gallery = getIntent().getParcelableExtra(EXTRA_GALLERY_GALLERY);
		
		// add back button to action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(gallery.Title);
		}

		viewPager = (EnableDisableViewPager) findViewById(R.id.view_pager);

		// (re)create the pager using previously cached URLs or asynchronously fetch new ones
		if(savedInstanceState !=null && savedInstanceState.containsKey(STATE_IMAGE_URLS)){
			imageUrls = savedInstanceState.getStringArray(STATE_IMAGE_URLS);          
            populateAdapter();
		} else {
			mAsyncGetPhotos = new AsyncGetPhotos();
			mAsyncGetPhotos.execute(gallery.GalleryId);
		} 

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	
    	// Save URL details so we do not have to connect to the Internet again for each photo
    	if(imageUrls !=null){
    		outState.putStringArray(STATE_IMAGE_URLS, imageUrls);
        }
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onDestroy() {
	    // Cancelling makes onPostExecute skip populateAdapter after the activity is gone.
	    if (mAsyncGetPhotos != null && mAsyncGetPhotos.getStatus() == AsyncTask.Status.RUNNING) {
	        mAsyncGetPhotos.cancel(true);
	    }
	    super.onDestroy();
	}
	
	private void populateAdapter(){
        // initialise the ViewPager
        ImagePagerAdapter adapter = new ImagePagerAdapter(GalleryActivity.this, imageUrls);
        // The margin is in pixels.
        viewPager.setPageMargin(10);
        viewPager.setPageMarginDrawable(R.color.black);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        progressLoading.setVisibility(ProgressBar.GONE);
	}
	
	private class AsyncGetPhotos extends AsyncTask<Integer, Integer, List<Photo>> {

		public AsyncGetPhotos(){
			super();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected List<Photo> doInBackground(Integer... args) {
			Integer galleryId = args[0];
			WebServiceHandler ws = new WebServiceHandler(getApplicationContext());
			List<Photo> photos = null;
			try {				
				photos = ws.GetPhotos(galleryId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return photos;
		}

		@Override
		protected void onPostExecute(List<Photo> photos) {
			if (!isCancelled()) {
				// get full size photo URLs
				List<String> urls = new ArrayList<String>();
				// A failed fetch gives null, which becomes an empty array: the pager has no pages,
				// the spinner is still hidden and an alert says so. No URLs are kept for
				// recreation then, so that it fetches again.
				if (photos != null) {
					for (Photo p : photos) {
						urls.add(p.LargeImageUrl);
					}
				} else {
					Message.showUnableToProcessRequestAlert(GalleryActivity.this);
				}
				// The array is sized exactly, so toArray fills it and returns that same array.
				imageUrls = new String[urls.size()];
				imageUrls = urls.toArray(imageUrls);
				populateAdapter();
				if (photos == null) imageUrls = null;
			}
		}
	}
}
