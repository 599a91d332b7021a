/*
 * Checks the My points screen under Rewards: a balance line worded for one point or many, a button
 * to the vouchers list, and a prompt to log in when no one is logged in. rewards() launches the
 * app and optionally logs in. myPoints() opens a fresh screen each time, so a balance changed on
 * the server is fetched again.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointsSummaryFragmentTest extends AppTestSupport {

	/** The Rewards menu, after logging in when asked. */
	private GenericFragmentActivity rewards(boolean login) throws Exception {
		MainActivity main = launch();
		if (login) login(main);
		return open(main, "Rewards");
	}

	private static GenericFragmentActivity myPoints(Activity rewards) throws Exception {
		return open(rewards, "My points");
	}

	@Test
	public void balanceSingularOrPluralAndButtonToVouchers() throws Exception {
		GenericFragmentActivity rewards = rewards(true);
		GenericFragmentActivity points = myPoints(rewards);
		waitFor(() -> screen(points).equals("You have 50 points | See rewards"));

		// Setting the first Ledger entry to 1 point makes the balance read in the singular on the
		// next screen.
		server.data().getJSONArray("Ledger").getJSONObject(0).put("Points", 1);
		GenericFragmentActivity again = myPoints(rewards);
		waitFor(() -> screen(again).equals("You have 1 point | See rewards"));

		again.findViewById(R.id.points_btnSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button starts a generic fragment activity whose extras name the vouchers fragment
		// and the Rewards title.
		GenericFragmentActivity vouchers = next(again, GenericFragmentActivity.class);
		assertEquals(LoyaltyVoucherListFragment.class.getName(), vouchers.getIntent().getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		assertEquals("Rewards", vouchers.getIntent().getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE));
		// The vouchers list shows the same one-point balance, fetched again for that screen.
		waitFor(() -> screen(vouchers).startsWith("You have 1 point | Drinks | Free house cocktail"));
	}

	@Test
	public void loggedOutAsksToLogIn() throws Exception {
		GenericFragmentActivity points = myPoints(rewards(false));
		assertEquals("Log in to see your points. | See rewards", screen(points));
		// Logged out, this screen is expected to lead to the login activity as its next start.
		next(points, FacebookLoginActivity.class);
	}
}
