/*
 * Exercises the guestlist request form: spinners for the guestlist and party size, name and email
 * fields, a date-of-birth picker, and a send button. Sending either shows a thanks layout or
 * raises a dialog naming invalid fields or a server fault. Each test opens the form through
 * open(), which waits until the guestlist spinner holds three entries, then drives it with fill()
 * and send(). Both helpers idle the main looper so posted UI work has run before assertions. The
 * server's recorded data is read back to check what was actually posted.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuestlistFragmentTest extends AppTestSupport {

	@Test
	public void requestSentShowsResult() throws Exception {
		GenericFragmentActivity screen = open();
		fill(screen, 1);
		// The screen text doubles as the assertion message, so a failure prints what was shown
		// after picking position 1.
		assertTrue(screen(screen), screen(screen).contains("New Year's Eve Gala | Conditions: Entry before 23:00, smart dress"));
		screen.findViewById(R.id.guestlist_l1_txtDoB).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument of updateDate is zero-based, so index 2 is the third month, which is
		// why the field shows Mar.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the picker's date listener write into the text field before the field is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("05-Mar-1990", ((EditText) screen.findViewById(R.id.guestlist_l1_txtDoB)).getText().toString());
		send(screen);
		waitFor(() -> screen(screen).contains("Thanks! Your guestlist request has been sent."));
		// Exactly one request is stored after the first send.
		assertEquals(1, server.data().getJSONArray("GuestlistRequests").length());

		// the cleared form sends no date of birth
		screen.findViewById(R.id.guestlist_l2_btnSubmit).performClick();
		// Only the spinners, name and email are filled again, so the date field keeps whatever the
		// cleared form left in it.
		fill(screen, 1);
		send(screen);
		waitFor(() -> server.data().getJSONArray("GuestlistRequests").length() == 2);
		JSONArray requests = server.data().getJSONArray("GuestlistRequests");
		// The first stored request carries a date of birth and the second holds null, which shows
		// the cleared field does not resend the earlier value.
		assertTrue(requests.toString(), !requests.getJSONObject(0).isNull("DoB") && requests.getJSONObject(1).isNull("DoB"));
	}

	@Test
	public void emptyFormListsTheInvalidFields() throws Exception {
		GenericFragmentActivity screen = open();
		// The dialog is read right after send without waiting, and it lists all five required
		// fields in form order.
		send(screen);
		assertEquals("Please check your details | These fields are missing or not valid:"
				+ " Guestlist, Number of People, First Name, Last Name, Email | OK", dialog());
	}

	@Test
	public void closedGuestlistHasItsOwnMessageOtherFaultsTheGenericOne() throws Exception {
		GenericFragmentActivity screen = open();
		// Position 2 picks a guestlist whose request is answered with the closed-guestlist
		// message.
		fill(screen, 2);
		send(screen);
		waitFor(() -> dialog().contains("Sorry, this guestlist is closed."));
		// The closed-guestlist dialog is dismissed before the second attempt so its text does not
		// satisfy the next wait.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// the open guestlist goes away after the screen listed it: the stand-in answers 1002
		server.data().getJSONArray("Guestlists").getJSONObject(0).put("Id", 98);
		// The spinner still offers the guestlist it listed earlier, but that guestlist's Id has
		// changed on the server, so this send ends in the generic failure message rather than the
		// closed one.
		fill(screen, 1);
		send(screen);
		waitFor(() -> dialog().contains("Request failed | Your guestlist request could not be sent. Please try again later."));
	}

	private GenericFragmentActivity open() throws Exception {
		GenericFragmentActivity screen = openFromMenu("Guestlist");
		// A count of 3 means the server's guestlists have reached the spinner; fill() later
		// selects position 1 or 2 from them.
		waitFor(() -> spinner(screen, R.id.guestlist_l1_spinnerGuestlist).getCount() == 3);
		return screen;
	}

	/** Picks the guestlist at the given spinner position, two people, and a name and email. */
	private static void fill(GenericFragmentActivity screen, int guestlist) {
		spinner(screen, R.id.guestlist_l1_spinnerGuestlist).setSelection(guestlist);
		spinner(screen, R.id.guestlist_l1_spinnerPeople).setSelection(2);
		((EditText) screen.findViewById(R.id.guestlist_l1_txtFirstname)).setText("Ada");
		((EditText) screen.findViewById(R.id.guestlist_l1_txtLastname)).setText("O'Neill");
		((EditText) screen.findViewById(R.id.guestlist_l1_txtEmail)).setText("ada@example.com");
		// Idling runs the selection and text listeners queued on the main looper, so the form
		// state is settled before send() taps the button.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(GenericFragmentActivity screen) {
		screen.findViewById(R.id.guestlist_l1_btnSendRequest).performClick();
		// Idling processes the click's queued work, so a validation dialog or the request's start
		// has happened before callers assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Spinner spinner(GenericFragmentActivity screen, int id) {
		return (Spinner) screen.findViewById(id);
	}
}
