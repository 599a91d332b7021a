/*
 * Opens the Find us map from the root menu and checks the venue's name and address line. Tapping
 * the marker and then its info window must each start a view intent whose geo URI is built from
 * the venue's coordinates and labelled with its name. The map is opened twice, first without and
 * then with location granted, and both renderings must show the same text.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends AppTestSupport {

	@Test
	public void venueMarkerTapsOpenGeoIntent() throws Exception {
		// No location permission is granted: the map opens all the same, without its my-location layer.
		MainActivity main = launch();
		GenericFragmentActivity map = open(main, "Find us");
		// The map's text views fill in after the screen opens, so any text at all is awaited
		// before comparing.
		waitFor(() -> screen(map).length() > 0);
		assertEquals("Ella's | 12 Harbour Row, Brighton, BN1 1AA", screen(map));

		// The map fragment is nested inside the fragment at layout1, so it is found through that
		// fragment's child fragment manager; the children of its view are the marker and the info
		// window.
		ViewGroup markers = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.layout1)
				.getChildFragmentManager().findFragmentById(R.id.map).getView();
		for (int i = 0; i < 2; i++) { // the marker, then its info window
			markers.getChildAt(i).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Each tap must start exactly one intent, which is taken off the started-activity
			// queue here.
			Intent geo = shadowOf(map).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, geo.getAction());
			assertEquals("geo:50.8225,-0.1372?q=50.8225,-0.1372(Ella's)", geo.getDataString());
		}

		locatedAt(50.8225, -0.1372); // now granted: the map opens with it
		GenericFragmentActivity located = open(main, "Find us");
		waitFor(() -> screen(located).length() > 0);
		assertEquals("Ella's | 12 Harbour Row, Brighton, BN1 1AA", screen(located));
	}
}
