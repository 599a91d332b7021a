/*
 * Renders Event rows for a ListView. Each row shows the title, a formatted date, the venue name
 * and the flyer, which is loaded through the lazylist ImageLoader. Rows are reused through an
 * EventHolder kept in the view's tag. Each bind recolours the row so odd and even positions
 * alternate, with a transparent background while the row is pressed.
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
import com.elladex.android.entities.Event;
import com.elladex.android.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;

public class EventListViewAdapter extends ArrayAdapter<Event> {

	private final Context context;
	private final int layoutResourceId;
	private final List<Event> data;
	/**
	 * Taken from the Activity, so the context passed to the constructor must be an Activity or the
	 * cast throws ClassCastException.
	 */
	private LayoutInflater inflater=null;
	/**
	 * One loader per adapter, shared by all its rows.
	 */
	public ImageLoader imageLoader;
	
	public EventListViewAdapter(Context context, int layoutResourceId, List<Event> events) {
		super(context, layoutResourceId, events);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = events;
		inflater = ((Activity)context).getLayoutInflater();
		imageLoader = new ImageLoader(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		EventHolder holder = null;
		
		// Views are looked up once per inflated row and cached in its tag, so recycled rows skip
		// findViewById.
		if(row == null) {
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new EventHolder();
			holder.imgIcon = (ImageView)row.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView)row.findViewById(R.id.txtTitle);
			holder.txtSubtitle1 = (TextView)row.findViewById(R.id.txtSubtitle1);
			holder.txtSubtitle2 = (TextView)row.findViewById(R.id.txtSubtitle2);
			
			row.setTag(holder);
		} else {
			holder = (EventHolder)row.getTag();
		}
		
		Event e = data.get(position);
		
		holder.txtTitle.setText(e.Title);
		// The pattern gives the full weekday name, a two-digit day, the short month name and a
		// four-digit year in Constants.CURRENT_LOCALE. An event without a date shows an empty
		// subtitle. A new formatter is made on every bind.
		holder.txtSubtitle1.setText(e.EventDate == null ? "" : (new SimpleDateFormat("EEEE, dd MMM yyyy", Constants.CURRENT_LOCALE)).format(e.EventDate));
		holder.txtSubtitle2.setText(e.VenueName);
		// Called on every bind, recycled rows included, so the image view is pointed at this
		// event's flyer and not at the previous row's.
		imageLoader.DisplayImage(e.FlyerImageUrl, holder.imgIcon);
		
		int background, title, subtitle;
		// Colours are set on every bind because recycled rows keep their old colours. Position 0
		// and the other even rows use the alternate set, and odd rows use the standard set.
		if (position % 2 == 1) {
			background = R.color.tableCellBackgroundColour;
			title = R.color.tableCellTitleTextColour;
			subtitle = R.color.tableCellSubtitleTextColour;
		} else {
			background = R.color.tableCellAlternateBackgroundColour;
			title = R.color.tableCellAlternateTitleTextColour;
			subtitle = R.color.tableCellAlternateSubtitleTextColour;
		}
		// A new StateListDrawable is built per bind, so no drawable instance is shared between
		// rows.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, 
			ContextCompat.getDrawable(context, android.R.color.transparent));
		states.addState(new int[] {-android.R.attr.state_pressed}, 
			ContextCompat.getDrawable(context, background));
		setRowBackground(row, states);
		holder.txtTitle.setTextColor(ContextCompat.getColor(context, title));
		holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, subtitle));
		holder.txtSubtitle2.setTextColor(ContextCompat.getColor(context, subtitle));
		
		return row;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setRowBackground(View row, Drawable background) {
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable. @TargetApi lets the newer call pass the lint API check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			row.setBackgroundDrawable(background);
		} else {
			row.setBackground(background);
		}
	}
	
	static class EventHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtSubtitle1;
		TextView txtSubtitle2;
	}

}
