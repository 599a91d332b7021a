/*
 * Presents several child adapters as one flat list, in which each child's rows follow its caption
 * row. Each positional call walks the sections in order, subtracting each section's size (its
 * count plus one for the header) until the position falls inside one. It then delegates either to
 * the header adapter or to the child with the local position. View types are numbered with 0 for
 * headers and a separate range for each child.
 */
package com.elladex.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.elladex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, each under a header row drawn by ListViewHeaderAdapter.
 * Header rows are not enabled, so they cannot be tapped.
 */
public class SectionedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	/**
	 * sections and headers grow together in addSection, so index i of sections matches header i.
	 */
	private final List<Adapter> sections = new ArrayList<Adapter>();
	private final ListViewHeaderAdapter headers;

	public SectionedListAdapter(Context context) {
		headers = new ListViewHeaderAdapter(context, R.layout.listview_header);
	}

	public void addSection(String caption, Adapter adapter) {
		headers.add(caption);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// Adds one row per section for its header: sections of 2 and 3 items give 7 rows.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			// With sections of 2 and 3 items, positions 0 and 3 are headers. Position 4 is past
			// the first section's 3 rows, becomes 1 in the second section, and returns that
			// child's item 0.
			if (position == 0) return headers.getItem(i);
			if (position < size) return adapter.getItem(position - 1);
			position -= size;
		}
		// A position beyond the last row gives null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for the headers, plus every child's own type count.
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) return TYPE_HEADER;
			// Each child's types are offset past those of earlier sections. With children of 1 and
			// 2 types, section 0's rows are type 1 and section 1's rows are type 2 or 3.
			if (position < size) return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are type 0 and never enabled. A position past the end returns
		// IGNORE_ITEM_VIEW_TYPE and counts as enabled.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			// convertView is passed on unchanged. The separate view types keep ListView from
			// handing a header view to a child adapter, or a child's view to the header adapter.
			if (position == 0) return headers.getView(i, convertView, parent);
			if (position < size) return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

}
