/*
 * Covers the loyalty voucher flow end to end: the vouchers list grouped by category with the
 * points balance, a details screen with a quantity spinner, and a confirm step that needs a device
 * location. It also checks each outcome the server reports. vouchers() logs in and opens Rewards,
 * then Vouchers. redeem() picks a quantity and taps Redeem to reach the confirm layout. confirm()
 * taps Confirm and returns either the error dialog's text or the success layout's. Tests that
 * expect a request to reach the server call locatedAt before confirming.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;
import com.elladex.android.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyVoucherTest extends AppTestSupport {

	/** Logged in (50 sign-up points), the vouchers list from Rewards > Vouchers. */
	private GenericFragmentActivity vouchers() throws Exception {
		MainActivity main = launch();
		login(main);
		GenericFragmentActivity rewards = open(main, "Rewards");
		GenericFragmentActivity list = open(rewards, "Vouchers");
		// Waiting for both the balance line and the list avoids reading a half-loaded screen.
		waitFor(() -> screen(list).contains("You have") && list(list) != null);
		return list;
	}

	/** Opens the voucher, picks the quantity, taps Redeem and returns the details screen. */
	private GenericFragmentActivity redeem(Activity list, String title, int quantity) throws Exception {
		GenericFragmentActivity details = open(list, title);
		// The quantity spinner is zero-based, so a quantity of 2 selects index 1.
		find(details.findViewById(R.id.l1), Spinner.class).setSelection(quantity - 1);
		click(details, R.id.l1_btnSubmit);
		return details;
	}

	/** Taps Confirm and waits for the result: the error dialog's text, or the success layout's. */
	private String confirm(Activity details) throws Exception {
		// Resetting the dialog record first keeps a dialog from an earlier confirm from being
		// taken as this confirm's result.
		ShadowDialog.reset();
		click(details, R.id.l2_btnSubmit);
		// The wait ends on either a dialog mentioning redeem or the success layout l3 becoming
		// visible.
		waitFor(() -> dialog().contains("redeem") || details.findViewById(R.id.l3).getVisibility() == View.VISIBLE);
		// An empty dialog text means the success layout was reached, so the details screen's text
		// is returned instead.
		return dialog().isEmpty() ? screen(details) : dialog();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void vouchersGroupedByCategoryWithBalance() throws Exception {
		GenericFragmentActivity list = vouchers();
		String text = screen(list);
		// The balance of 50 comes from the sign-up points; a voucher costing nothing shows Free
		// instead of a number and the word points.
		assertTrue(text, text.startsWith("You have 50 points | Drinks | Free house cocktail | Mon-Thu 18:00-22:00 | 30 | points"
				+ " | Bottle of champagne | 500 | points | Spring special | 10 | points"
				+ " | Entry | Free entry | Any night before 23:00 | Free | Summer party pass | 20 | points"));
		GenericFragmentActivity details = open(list, "Bottle of champagne");
		assertTrue(screen(details), screen(details).startsWith("Bottle of champagne | 500 points | A bottle for your table."));
	}

	@Test
	public void tooFewPointsThenRedeemedWithCodeReferenceAndTime() throws Exception {
		GenericFragmentActivity list = vouchers();
		locatedAt(50.8225, -0.1372);
		// Two of the 30-point cocktail cost 60 points, more than the 50 held, so the first confirm
		// is refused.
		GenericFragmentActivity details = redeem(list, "Free house cocktail", 2);
		assertTrue(screen(details), screen(details).contains("2 x Free house cocktail | 60 points will be taken from your balance"));
		assertTrue(confirm(details).contains("You don't have enough points for this reward."));
		// A single cocktail costs 30 of the 50 points and goes through.
		String done = confirm(redeem(list, "Free house cocktail", 1));
		JSONObject r = server.data().getJSONArray("Redemptions").getJSONObject(0);
		// The redemption time is read back from the server's stored JSON date and formatted as the
		// screen shows it, so the expected text matches whatever second the server recorded.
		String time = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US).format(Utils.JsonDateToDate(r.getString("Date")));
		assertEquals(done, "1 x Free house cocktail | Show this screen to the staff to claim your reward. | Voucher code: DRINK30"
				+ " | Reference: " + r.getString("Code") + " | Redeemed: " + time + " | Close", done);
	}

	@Test
	public void redeemNeedsLocation() throws Exception {
		GenericFragmentActivity list = vouchers();
		GenericFragmentActivity details = redeem(list, "Free house cocktail", 1);
		click(details, R.id.l2_btnSubmit);
		String shown = "";
		// Every shown dialog is gathered with a slash between them, because the location notice
		// appears across more than one dialog and the latest dialog alone would miss part of it.
		for (Dialog d : ShadowDialog.getShownDialogs()) shown += texts(d.getWindow().getDecorView()) + " / ";
		assertTrue(shown, shown.contains("Location services are turned off. Turn them on to redeem vouchers. | OK / Location is off"));

		// Granting fine location and enabling GPS gets past the location-off path, but no position
		// has been supplied, so the next confirm reports that none was found yet.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) details.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowDialog.reset();
		click(details, R.id.l2_btnSubmit);
		assertTrue(dialog(), dialog().contains("We couldn't find your location yet."));
	}

	@Test
	public void leavingWhileRedeemingClosesItsProgressWithoutACrash() throws Exception {
		GenericFragmentActivity list = vouchers();
		locatedAt(50.8225, -0.1372);
		GenericFragmentActivity details = redeem(list, "Free entry", 1);
		// Holding the monitor on server keeps the reply back while the click, the progress-dialog
		// check and leave() run in that order.
		synchronized (server) { // the venue service answers once the screen is left
			details.findViewById(R.id.l2_btnSubmit).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			leave(details);
			// An empty dialog text after leaving shows the progress dialog was dismissed with the
			// screen.
			assertEquals("", dialog());
		}
		// settle() lets the held reply arrive after the screen is gone; the test passes if that
		// arrival does not throw.
		settle();
	}

	@Test
	public void redemptionFaultsHaveTheirMessages() throws Exception {
		GenericFragmentActivity list = vouchers();
		locatedAt(50.8225, -0.1372);
		String outside = "This reward can't be redeemed at the moment: it is outside its valid period.";
		// The summer pass and the spring special are both outside their valid period; free entry
		// succeeds once with code ENTRY0, and a second attempt hits its redemption limit.
		assertTrue(confirm(redeem(list, "Summer party pass", 1)).contains(outside));
		assertTrue(confirm(redeem(list, "Spring special", 1)).contains(outside));
		assertTrue(confirm(redeem(list, "Free entry", 1)).contains("Voucher code: ENTRY0"));
		assertTrue(confirm(redeem(list, "Free entry", 1)).contains("You have already redeemed this reward as many times as allowed."));
	}
}
