/*
 * Loads the friends of the active Facebook session asynchronously and keeps them in friends, in
 * the same order as the list rows. It shows their names in a multiple-choice list. Done maps the
 * checked row positions back to entries of friends, hands them to Globals.setSelectedUsers and
 * finishes with RESULT_OK.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.elladex.android.Globals;
import com.elladex.android.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Facebook account's friends for multiple selection. Done stores the ticked friends with
 * Globals.setSelectedUsers and returns RESULT_OK.
 */
public class PickerActivity extends Activity {
	private static final String TAG = "PickerActivity";
	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	private ListView listView;
	/**
	 * Row i of the list shows friends.get(i), and the Done handler relies on this to turn checked
	 * positions into users.
	 */
	private final List<GraphUser> friends = new ArrayList<GraphUser>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picker);

		listView = (ListView) findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<GraphUser> selected = new ArrayList<GraphUser>();
				// Positions that were never checked read as false. If the friends never loaded,
				// the loop runs zero times and an empty selection is stored.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < friends.size(); i++) {
					if (checked != null && checked.get(i)) selected.add(friends.get(i));
				}
				Globals.setSelectedUsers(selected);
				setResult(RESULT_OK);
				finish();
			}
		});

		Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				// The request may complete after the user has left, so a finishing activity's
				// views are not touched.
				if (isFinishing()) return;
				// A null list means the Graph request failed. The error is only logged, and the
				// list stays empty.
				if (users == null) {
					Log.d(TAG, "Unable to load friends: " + response.getError());
					return;
				}
				showFriends(users);
			}
		}).executeAsync();
	}

	private void showFriends(List<GraphUser> users) {
		// Cleared first so that friends and the adapter's names always match, even if this runs
		// again.
		friends.clear();
		friends.addAll(users);
		List<String> names = new ArrayList<String>();
		for (GraphUser user : friends) {
			names.add(user.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}
}
