/*
 * Binds a list of Gallery entries to rows that show a thumbnail, a title, a formatted date and a
 * photo count, in alternating colours. getView reuses recycled rows through a GalleryHolder kept
 * in each row's tag, so views are looked up only when a row is first inflated. Thumbnails are
 * loaded through the ImageLoader that the adapter creates.
 */
package com.elladex.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elladex.android.Constants;
import com.elladex.android.R;
import com.elladex.android.entities.Gallery;
import com.elladex.android.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class GalleryListViewAdapter extends ArrayAdapter<Gallery> {

	private final Context context;
	private final int layoutResourceId;
	private final List<Gallery> data;
	private LayoutInflater inflater=null;
	/**
	 * Public, so callers can reach the same loader that fills every row.
	 */
	public ImageLoader imageLoader;
	
	public GalleryListViewAdapter(Context context, int layoutResourceId, List<Gallery> gallerys) {
		super(context, layoutResourceId, gallerys);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = gallerys;
		// The context must be an Activity, because the inflater is taken from it through a cast.
		inflater = ((Activity)context).getLayoutInflater();
	    imageLoader = new ImageLoader(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		GalleryHolder holder = null;
		
		// Only a newly inflated row is searched for its views; a recycled row brings its holder
		// back through getTag.
		if(row == null) {
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new GalleryHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
			holder.txtSubtitle1 = (TextView)row.findViewById(R.id.txtSubtitle1);
			holder.txtSubtitle2 = (TextView)row.findViewById(R.id.txtSubtitle2);
	       
			row.setTag(holder);
		} else {
			holder = (GalleryHolder)row.getTag();
		}
		
		Gallery g = data.get(position);
		
		holder.txtTitle.setText(g.Title);
		// Formats the date as the full weekday, a two-digit day, the short month name and a
		// four-digit year in the app's configured locale; a new formatter is built for each row.
		holder.txtSubtitle1.setText((new SimpleDateFormat("EEEE, dd MMM yyyy", Constants.CURRENT_LOCALE)).format(g.GalleryDate));
		holder.txtSubtitle2.setText(g.PhotoCount + " Photos");
		imageLoader.DisplayImage(g.ThumbnailImageUrl, holder.imgIcon);
		// Odd positions use the tableCell colours and even positions the Alternate ones: position
		// 3 gives 3 % 2 == 1, so the first set, and position 0 gets the second. Both branches set
		// the background and all text colours, so a recycled row never keeps the other parity's
		// look.
		if (position % 2 == 1) {
			StateListDrawable states = new StateListDrawable();
			// A pressed row turns transparent, and the -state_pressed entry matches any row that
			// is not pressed.
			states.addState(new int[] {android.R.attr.state_pressed}, 
				ContextCompat.getDrawable(context, android.R.color.transparent));
			states.addState(new int[] {-android.R.attr.state_pressed}, 
				ContextCompat.getDrawable(context, R.color.tableCellBackgroundColour));
			setRowBackground(row, states);
			holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.tableCellTitleTextColour));
			holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
            holder.txtSubtitle2.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
		} else {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] {android.R.attr.state_pressed}, 
				ContextCompat.getDrawable(context, android.R.color.transparent));
			states.addState(new int[] {-android.R.attr.state_pressed}, 
				ContextCompat.getDrawable(context, R.color.tableCellAlternateBackgroundColour));
			setRowBackground(row, states);
			holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateTitleTextColour));
			holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
            holder.txtSubtitle2.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
		}

		
		return row;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setRowBackground(View row, Drawable background) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			row.setBackgroundDrawable(background);
		} else {
			row.setBackground(background);
		}
	}
	
	/**
	 * Caches a row's child views, so a reused row needs no findViewById calls while scrolling.
	 */
	static class GalleryHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtSubtitle1;
		TextView txtSubtitle2;
	}

}
