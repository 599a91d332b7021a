/*
 * Checks the event details screen opened two ways: from the event list, which passes the event in
 * the intent, and by event id, as the advert banner opens it. An event with a guestlist offers a
 * button that opens the guestlist screen with that list selected. An event without one shows no
 * button, and an unknown id shows an alert whose OK closes the screen.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventDetailsFragmentTest extends AppTestSupport {

	@Test
	public void parcelledEventThenGuestlistPreselected() throws Exception {
		GenericFragmentActivity events = openFromMenu("Events");
		// Opened from the list, the event arrives parcelled in the intent, so its text is there
		// once the looper idles.
		GenericFragmentActivity details = open(events, "New Year's Eve Gala");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("New Year's Eve Gala | Wednesday, 31, December 2031 | Ella's | Join the guestlist"
				+ " | Ring in 2032 with three rooms of music.", screen(details));

		// The guestlist screen gets guestlist id 1 and must select that list in its spinner once
		// its conditions load.
		details.findViewById(R.id.btnEventGuestlist).performClick();
		GenericFragmentActivity guestlist = next(details, GenericFragmentActivity.class);
		assertEquals(GuestlistFragment.class.getName(), guestlist.getIntent().getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		assertEquals(1, guestlist.getIntent().getIntExtra(GuestlistFragment.EXTRA_GUESTLIST_ID, 0));
		waitFor(() -> screen(guestlist).contains("Conditions: Entry before 23:00, smart dress"));
		Spinner lists = (Spinner) guestlist.findViewById(R.id.guestlist_l1_spinnerGuestlist);
		assertEquals("New Year's Eve Gala", lists.getSelectedItem());
	}

	@Test
	public void byIdAsTheAdvertLinksWithoutGuestlistButton() throws Exception {
		GenericFragmentActivity details = byId(3);
		waitFor(() -> screen(details).length() > 0);
		// Event 3 shows no Join the guestlist text, unlike the gala.
		assertEquals("Techno Saturday | Saturday, 15, March 2031 | Ella's | Resident DJs until 4am.", screen(details));
	}

	@Test
	public void unknownIdShowsNoEventDialogAndOkCloses() throws Exception {
		GenericFragmentActivity details = byId(99);
		waitFor(() -> dialog().length() > 0);
		// Id 99 is absent from the service's data.
		assertEquals("Event not found | This event is no longer available. | OK", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK closes the details screen.
		assertTrue(details.isFinishing());
	}

	/** The details screen opened by id from the started app, as the advert banner opens it. */
	private GenericFragmentActivity byId(int eventId) throws Exception {
		MainActivity main = launch();
		Intent in = new Intent(main, GenericFragmentActivity.class);
		in.putExtra(EventDetailsFragment.EXTRA_EVENT_ID, eventId);
		in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME, EventDetailsFragment.class.getName());
		in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE, "Event");
		// Built directly rather than through next, so it is not registered for turn or leave.
		return Robolectric.buildActivity(GenericFragmentActivity.class, in).setup().get();
	}
}
