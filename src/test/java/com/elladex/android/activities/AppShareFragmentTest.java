/*
 * Drives the Share the app screen while logged in at the venue. Sharing with no friend chosen is
 * refused, and one chosen friend is invited and credited in the service's ledger. Once the share's
 * daily limit is used up, the result text drops its thanks. The second test leaves the screen
 * while the share is in flight and checks that its progress dialog is gone.
 */
package com.elladex.android.activities;

import static com.elladex.android.activities.CheckinFragmentTest.pickFriends;
import static com.elladex.android.activities.CheckinFragmentTest.ok;
import static com.elladex.android.activities.CheckinFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppShareFragmentTest extends AppTestSupport {

	@Test
	public void shareWithFriends() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Share the app");

		tap(screen, R.id.appshare_l1_btnShare);
		assertTrue(dialog(), dialog().contains("No friends chosen | Please choose at least one friend to invite."));
		ok();

		pickFriends(screen, R.id.appshare_l1_txtFriends, 1);
		assertTrue(screen(screen), screen(screen).contains("with Alex Hughes"));
		assertEquals("Thanks for sharing the app! Your invites have been sent.", share(screen));
		String ledger = server.data().getJSONArray("Ledger").toString();
		// The ledger must hold an entry for the invited friend's Facebook id with action 3.
		assertTrue("the invited friend's points", ledger.contains("\"FBId\":\"100000000000003\",\"ActionId\":3"));

		// Submitting the result page returns to the form with the friends field cleared.
		tap(screen, R.id.appshare_l2_btnSubmit);
		tap(screen, R.id.appshare_l1_btnShare);
		assertTrue("friends cleared with their field", dialog().contains("No friends chosen"));
		ok();

		// A daily limit of 1, already used by the first share, so this share finds the limit
		// reached.
		server.data().getJSONArray("LoyaltyActions").getJSONObject(2).put("DailyLimit", 1);
		pickFriends(screen, R.id.appshare_l1_txtFriends, 0);
		assertEquals("limit reached", "Your invites have been sent.", share(screen));
	}

	@Test
	public void leavingWhileTheShareIsSentClosesItsProgress() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Share the app");
		pickFriends(screen, R.id.appshare_l1_txtFriends, 1);
		synchronized (server) { // the venue service answers once the screen is left
			tap(screen, R.id.appshare_l1_btnShare);
			assertTrue("the invites went out and the points are being claimed", ShadowDialog.getLatestDialog().isShowing());
			leave(screen);
			assertEquals("", dialog());
		}
		// Lets the queued background work finish once the lock is released, so a crash there fails
		// the test in stopServer.
		settle();
	}

	/**
	 * Taps Share, waits for the result page and returns its message.
	 */
	private static String share(GenericFragmentActivity screen) throws Exception {
		tap(screen, R.id.appshare_l1_btnShare);
		waitFor(() -> screen.findViewById(R.id.appshare_l2).isShown());
		return ((TextView) screen.findViewById(R.id.appshare_l2_txtMessage)).getText().toString();
	}
}
