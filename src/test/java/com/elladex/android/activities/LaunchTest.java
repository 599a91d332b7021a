/*
 * Checks application start-up. Launch fetches the venue data and loyalty actions and then shows
 * the root menu. A fetch that failed because the server was down is retried on the next start. The
 * login screen can open first when a setting asks for it. The EllaDexRunner singleton holds the
 * fetched venue and loyalty actions, and the first test reads them back from it.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elladex.android.AppTestSupport;
import com.elladex.android.EllaDexRunner;

import com.elladex.stub.VenueService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestSupport {

	@Test
	public void preflightThenRootMenu() throws Exception {
		MainActivity main = launch();
		EllaDexRunner runner = EllaDexRunner.getInstance();
		assertEquals("Ella's", runner.getVenue().VenueName);
		assertEquals(4, runner.getLoyaltyActions().size());
		String menu = screen(main);
		assertTrue(menu, menu.startsWith("What's on | Events | What's coming up | Galleries"));
		assertTrue(menu, menu.contains("Social | Check in"));
		// The members group is expected to be absent while no one is logged in.
		assertFalse("members' section hidden while logged out", menu.contains("Members"));
		// With the login-at-launch setting left off, nothing beyond the menu is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void preflightThatFailedIsFetchedAgainAtTheNextStart() throws Exception {
		server.stop();
		// The activity is built directly rather than through launch() so the failed start can be
		// observed on its own.
		MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertNull("no menu without the venue's data", list(offline));

		// A new server is started and its base URL stored in the elladex.webservice.url property
		// before the second launch, so that launch reaches a working service.
		server = VenueService.start();
		System.setProperty("elladex.webservice.url", server.baseUrl());
		assertTrue(screen(launch()).startsWith("What's on"));
	}

	@Test
	public void loginScreenFirstWhenSettingSaysSo() throws Exception {
		// The ShowLoginAtLaunch setting is turned on before launch so the start-up path reads it.
		setSetting("ShowLoginAtLaunch", "true");
		MainActivity main = launch();
		// The next started activity must be the login screen instead of the menu staying alone.
		next(main, FacebookLoginActivity.class);
	}
}
