/*
 * Adapter for list section headers, where each string is shown in list_header_title; a header that
 * is empty or only whitespace keeps its row but hides the text.
 */
package com.elladex.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elladex.android.R;

import java.util.ArrayList;
import java.util.List;

public class ListViewHeaderAdapter extends ArrayAdapter<String> {

	private final int layoutResourceId;
	private LayoutInflater inflater=null;
	
	/**
	 * Starts with an empty list, so headers are added later through the ArrayAdapter add methods.
	 */
	public ListViewHeaderAdapter(Context context,int layoutResourceId) {
		super(context, layoutResourceId, new ArrayList<String>());
		this.layoutResourceId = layoutResourceId;
		inflater = ((Activity)context).getLayoutInflater();

	}
	
	public ListViewHeaderAdapter(Context context, int layoutResourceId, List<String> headerText) {
		super(context, layoutResourceId, headerText);
		this.layoutResourceId = layoutResourceId;
		inflater = ((Activity)context).getLayoutInflater();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResourceId, parent, false);
        }

        // Visibility is set in both directions because a recycled view may have been hidden for an
        // earlier blank header.
        String item = getItem(position);
		TextView text = (TextView)view.findViewById(R.id.list_header_title);
		text.setText(item);
		if (item.trim().equals(""))
			text.setVisibility(View.GONE);
		else
			text.setVisibility(View.VISIBLE);
		return view;
	}

}
