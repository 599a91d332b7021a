/*
 * Checks the menu screens built from the server's sections. It covers the root menu's groups,
 * order and row styling, and a group row that opens a nested menu by section id. It also covers
 * the StyleId attribute's effect on subtitles, a members section that appears only after login,
 * and an email row that opens a chooser. Tests edit server.data() before launching to steer the
 * menu, and read EllaDexRunner's sections to know when a login made elsewhere has refreshed them.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubMenuFragmentTest extends AppTestSupport {

	@Test
	public void rootMenuGroupedOrderedStyledAndGroupRowOpensNestedMenu() throws Exception {
		MainActivity main = launch();
		// Group headers are followed by each row's title and, where the row has one, its subtitle,
		// all joined into one string.
		assertEquals("What's on | Events | What's coming up | Galleries | Photos from our nights | Guestlist | Get on the list"
				+ " | Social | Check in | Tell your friends you're here | Photo upload | Share a photo of your night"
				+ " | Share the app | Invite your friends | Rewards | Rewards | Points, vouchers and purchases"
				+ " | Info | About us | Who we are | Terms & conditions | The small print | Book a table | Reserve online"
				+ " | My profile | Your account on the web | Drinks menu | PDF | Contact us | Send us an email"
				+ " | Find us | Map and directions", screen(main));
		ImageView header = main.findViewById(R.id.headerImage);
		assertEquals(View.VISIBLE, header.getVisibility());
		// The header image loads after the menu appears, so its drawable is awaited.
		waitFor(() -> header.getDrawable() != null);
		ListView lv = list(main);
		// Row 1, just below the first group header, shows its icon.
		assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.imgIcon).getVisibility());

		tapRow(main, "Rewards");
		Intent in = shadowOf(main).peekNextStartedActivity();
		assertEquals(SubMenuFragment.class.getName(), in.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		// Rewards is section 40; 0 is the default returned when the extra is missing, so a missing
		// extra cannot pass.
		assertEquals(40, in.getIntExtra(SubMenuFragment.EXTRA_SUBMENU_SECTIONID, 0));
		GenericFragmentActivity rewards = next(main, GenericFragmentActivity.class);
		waitFor(() -> list(rewards) != null && list(rewards).getCount() > 0);
		assertEquals("Loyalty | Vouchers | My points | Earn | Bar purchase | Table service", screen(rewards));
		// A nested menu hides both the header image and the advert view.
		assertEquals(View.GONE, rewards.findViewById(R.id.headerImage).getVisibility());
		assertEquals(View.GONE, rewards.findViewById(R.id.advertView).getVisibility());
	}

	@Test
	public void styleIdRules() throws Exception {
		// null removes the StyleId attribute, and the other two values replace it.
		String[] values = { null, "image-text", "7" };
		boolean[] subtitles = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			// A fresh server for each value gives each launch unmodified data apart from the one
			// attribute changed.
			stopServer();
			startServer();
			JSONArray atts = server.data().getJSONArray("Sections").getJSONObject(0).getJSONArray("Atts");
			for (int a = 0; a < atts.length(); a++) {
				JSONObject att = atts.getJSONObject(a);
				if (att.getString("Name").equals("StyleId")) {
					if (values[i] == null) atts.remove(a);
					else att.put("Value", values[i]);
				}
			}
			// Whether the first section's subtitle appears is the visible effect of the style.
			subtitles[i] = screen(launch()).contains("What's coming up");
		}
		// Only image-text shows subtitles; both a missing StyleId and 7 hide them.
		assertArrayEquals(new boolean[] { false, true, false }, subtitles);
	}

	@Test
	public void membersSectionAppearsAfterLogin() throws Exception {
		MainActivity main = launch();
		assertFalse(screen(main).contains("Members' lounge"));
		login(main);
		waitFor(() -> screen(main).endsWith("Members | Members' lounge | For members only"));
	}

	@Test
	public void menuRedrawsOnResumeAfterLoginElsewhere() throws Exception {
		// The controller is kept so that the menu activity can be paused and resumed around a
		// login made from another screen.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		GenericFragmentActivity page = open(main, "My profile");
		controller.pause();
		// The section count before login is the baseline; a larger count means the menu refreshed
		// by the login has arrived.
		int sections = EllaDexRunner.getInstance().getSections().size();
		login(page);
		waitFor(() -> EllaDexRunner.getInstance().getSections().size() > sections);
		// Resuming redraws the menu from the refreshed sections, which now end with the members
		// group.
		controller.resume();
		assertTrue(screen(main), screen(main).endsWith("Members | Members' lounge | For members only"));
	}

	@Test
	public void emailRowOpensChooser() throws Exception {
		MainActivity main = launch();
		tapRow(main, "Contact us");
		// The email row starts a chooser that wraps an ACTION_SEND intent with the recipient and
		// subject, titled with the app's chooser string.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "hello@ellas.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello from the Ella's app", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(main.getString(R.string.intent_chooser_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
	}
}
