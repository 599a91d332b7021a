/*
 * Static fields shared across the app for the signed-in state: the Facebook user, the selected
 * Facebook users, the auth token, the app user and loyalty points. Every field starts null;
 * MyFacebookHandler sets and clears several of them.
 */
package com.elladex.android;

import com.facebook.model.GraphUser;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.User;

import java.util.Collection;

public class Globals {
	// Facebook
	public static GraphUser FBUser = null;
	private static Collection<GraphUser> mSelectedUsers = null;
	// Token
	public static AuthToken CurrentAuthToken = null;

	public static Collection<GraphUser> getSelectedUsers() {
		return mSelectedUsers;
	}

	public static void setSelectedUsers(Collection<GraphUser> selectedUsers) {
		mSelectedUsers = selectedUsers;
	}

	public static User User = null;
	public static LoyaltyUserPoints CurrentUserPoints = null;

}
