/*
 * Checks the event list: a Featured section with the gala, then upcoming events soonest first. A
 * tap on a row opens the details screen with that event's title and parcelled event.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elladex.android.AppTestSupport;
import com.elladex.android.entities.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest extends AppTestSupport {

	@Test
	public void featuredThenUpcomingSoonestFirstAndTapOpensDetails() throws Exception {
		GenericFragmentActivity events = openFromMenu("Events");
		waitFor(() -> list(events) != null && list(events).getCount() > 0);
		// The gala appears twice, once as featured and once in date order after the March event.
		assertEquals("Featured | New Year's Eve Gala | Wednesday, 31 Dec 2031 | Ella's"
				+ " | Upcoming events | Jazz Thursday | Thursday, 13 Feb 2031 | Ella's"
				+ " | Techno Saturday | Saturday, 15 Mar 2031 | Ella's"
				+ " | New Year's Eve Gala | Wednesday, 31 Dec 2031 | Ella's", texts(list(events)));

		tapRow(events, "Techno Saturday");
		Intent details = next(events, GenericFragmentActivity.class).getIntent();
		assertEquals(EventDetailsFragment.class.getName(), details.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		assertEquals("Techno Saturday", details.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE));
		Event event = details.getParcelableExtra(EventDetailsFragment.EXTRA_EVENT_DETAILS_EVENT);
		// Id 3 belongs to the tapped row, Techno Saturday.
		assertEquals(3, event.EventId);
	}
}
