/*
 * Exercises the Check in screen while logged in at the venue. It covers picking friends, the
 * missing-message alert, the publish-permission step and the points result, and how a denied
 * location or the daily limit changes the result text. The static helpers pickFriends, tap and ok
 * are also used by the share tests. pickFriends runs the real friend picker and hands its result
 * back to the screen.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckinFragmentTest extends AppTestSupport {

	@Test
	public void checkInWithFriendsAndMessage() throws Exception {
		// Gives the first loyalty action one point per friend, so tagged friends are credited and
		// their Facebook ids reach the ledger.
		server.data().getJSONArray("LoyaltyActions").getJSONObject(0).put("FriendPoints", 1);
		GenericFragmentActivity screen = openLoggedIn("Check in");
		assertTrue(screen(screen), screen(screen).contains("10 points per check-in"));
		// Rows 0 and 2 of the picker's three friends; the summary names the first friend and
		// counts the rest.
		pickFriends(screen, R.id.checkin_l1_txtFriends, 0, 2);
		assertTrue(screen(screen), screen(screen).contains("with Jo Bennett and 1 other."));

		// With no message, the check-in stops at an alert.
		tap(screen, R.id.checkin_l1_btnCheckin);
		assertTrue(dialog(), dialog().contains("Please write a message for your check-in."));
		ok();

		((EditText) screen.findViewById(R.id.checkin_l1_txtStatus)).setText("Friday drinks");
		// With a message, the first tap only asks for publish permission; the second tap posts the
		// check-in.
		tap(screen, R.id.checkin_l1_btnCheckin);
		assertTrue("first tap asks to publish", Session.getActiveSession().getPermissions().contains("publish_actions"));
		tap(screen, R.id.checkin_l1_btnCheckin);
		assertEquals("You're checked in and earned 10 points.", result(screen));
		String ledger = server.data().getJSONArray("Ledger").toString();
		assertTrue("tags read back from the post", ledger.contains("100000000000002") && ledger.contains("100000000000004"));

		// a second check-in from the cleared form tags nobody: only its own points are added
		server.data().getJSONArray("LoyaltyActions").getJSONObject(0).put("DailyLimit", 2);
		// Counted before the second check-in, which must add exactly one entry because no friends
		// are tagged.
		int entries = server.data().getJSONArray("Ledger").length();
		tap(screen, R.id.checkin_l2_btnSubmit);
		assertEquals("You're checked in and earned 10 points.", checkIn(screen));
		assertEquals(entries + 1, server.data().getJSONArray("Ledger").length());
	}

	@Test
	public void resultByLoyaltyCode() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Check in");
		// Location is denied after the screen opened, so each of the two taps shows the Location
		// unavailable alert. After the second, the check-in completes without earning points.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		((EditText) screen.findViewById(R.id.checkin_l1_txtStatus)).setText("Here");
		for (int tapNo = 1; tapNo <= 2; tapNo++) {
			tap(screen, R.id.checkin_l1_btnCheckin);
			assertTrue(dialog(), dialog().startsWith("Location unavailable"));
			ok();
		}
		assertEquals("no location", "You're checked in, but you are too far from the venue to earn points.", result(screen));

		// With location granted again and the device still at the venue from openLoggedIn, the
		// next check-in earns points and the one after it hits the daily limit.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		tap(screen, R.id.checkin_l2_btnSubmit);
		assertEquals("You're checked in and earned 10 points.", checkIn(screen));
		tap(screen, R.id.checkin_l2_btnSubmit);
		assertEquals("You're checked in, but you have reached today's limit for check-in points.", checkIn(screen));
	}

	@Test
	public void leavingWhileThePostRunsClosesItsProgressWithoutACrash() throws Exception {
		GenericFragmentActivity screen = openLoggedIn("Check in");
		((EditText) screen.findViewById(R.id.checkin_l1_txtStatus)).setText("Here");
		tap(screen, R.id.checkin_l1_btnCheckin);
		// The first tap handled the permission step, so this click starts the post, whose progress
		// dialog is still up when the screen is left.
		screen.findViewById(R.id.checkin_l1_btnCheckin).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		leave(screen);
		assertEquals("", dialog());
		// Lets the abandoned post finish, so a crash in its callback is caught by stopServer.
		settle();
	}

	/** Taps the friends field, ticks the rows in the real PickerActivity, taps Done and hands back its result. */
	static void pickFriends(Activity screen, int friendsField, int... rows) throws Exception {
		tap(screen, friendsField);
		// The friends field starts the picker for a result; its intent is used both to build the
		// picker and to deliver the result.
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
		// Waits for the picker to load its three friends.
		waitFor(() -> list(picker).getCount() == 3);
		ListView lv = list(picker);
		// The position doubles as the item id.
		for (int p : rows) lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		tap(picker, R.id.btnDone);
		assertTrue(picker.isFinishing());
		// Delivers the picker's result code and data to the screen, as Android does when the
		// picker finishes.
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper before the caller checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the positive button of the alert showing. */
	static void ok() {
		// Does not idle the looper; the caller's next tap or wait runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Writes a message, taps Check in and returns the result text. */
	private static String checkIn(Activity screen) throws Exception {
		((EditText) screen.findViewById(R.id.checkin_l1_txtStatus)).setText("Here");
		tap(screen, R.id.checkin_l1_btnCheckin);
		return result(screen);
	}

	/** The result text once it shows. */
	private static String result(Activity screen) throws Exception {
		// Waits for the result layout to become visible.
		waitFor(() -> screen.findViewById(R.id.checkin_l2).isShown());
		return ((TextView) screen.findViewById(R.id.checkin_l2_txtMessage)).getText().toString();
	}
}
