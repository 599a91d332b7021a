package com.elladex.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.elladex.android.R;

/*
 * Creates a blank fragment, then loads the Fragment specified by the Class name
 * in the intent extras, passing the intent arguments to the new fragment. The
 * title of the action bar is also taken from the intent extras. 
 */
public class GenericFragmentActivity extends FragmentActivity {

	/**
	 * Must be a fully qualified Fragment class name. All intent extras, these two keys included,
	 * become the fragment's arguments.
	 */
	public static final String EXTRA_GENERIC_CLASSNAME = "com.elladex.GENERIC_CLASSNAME";
	public static final String EXTRA_GENERIC_TITLE = "com.elladex.GENERIC_TITLE";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	      // Any exception is printed and swallowed, which can leave the activity showing an empty
	      // layout instead of crashing.
	      try {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_generic_fragment);
	        Intent i = getIntent();
	        Bundle args = i.getExtras();
	        String className = i.getStringExtra(EXTRA_GENERIC_CLASSNAME);
	        String title = i.getStringExtra(EXTRA_GENERIC_TITLE);
	        // A missing title shows an empty action bar title.
	        if (title == null) title = "";
	        // Only on first creation. After recreation the fragment manager restores the fragment,
	        // and adding it again would stack a duplicate.
	        if (savedInstanceState == null) {
		        // create the new fragment
	        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        	Fragment fragment = Fragment.instantiate(this, className, args);
		        ft.replace(R.id.layout1, fragment);
	        	ft.commit();
	        }
	        
	        // set up the actionbar
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle(title);
			}            
	      } catch (Exception e) {e.printStackTrace();}
	 }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	

}
