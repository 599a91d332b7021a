/*
 * Robolectric tests of the advert banner on the main screen. With one served advert, its
 * downloaded image is shown and a tap starts GenericFragmentActivity with the event details
 * fragment and the event id. With an empty advert list, the bundled banner drawable is shown and a
 * tap starts nothing.
 */
package com.elladex.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;
import com.elladex.android.activities.EventDetailsFragment;
import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertViewTest extends AppTestSupport {

	@Test
	public void advertShownAndItsEventLinkOpensDetails() throws Exception {
		JSONArray adverts = server.data().getJSONArray("Adverts");
		// Leaves a single advert, so the image and event checked are those of the first one.
		adverts.remove(1);
		String image = adverts.getJSONObject(0).getString("Img");
		MainActivity main = launch();
		AdvertView advert = main.findViewById(R.id.advertView);
		assertEquals(View.VISIBLE, advert.getVisibility());
		// the image loader keeps what it downloaded under the hash of the URL
		waitFor(() -> advert.getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(
				((BitmapDrawable) advert.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("/" + image.hashCode()));

		advert.performClick();
		// Runs any work the click queued on the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(GenericFragmentActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(EventDetailsFragment.class.getName(), in.getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		// The default 0 would mean the id extra was never set.
		assertEquals(1, in.getIntExtra("com.elladex.EVENT_ID", 0));
	}

	@Test
	public void noAdvertShowsBundledBannerThatOpensNothing() throws Exception {
		server.data().put("Adverts", new JSONArray());
		MainActivity main = launch();
		AdvertView advert = main.findViewById(R.id.advertView);
		waitFor(() -> advert.getDrawable() != null);
		assertEquals(R.drawable.banner_logo, shadowOf(advert.getDrawable()).getCreatedFromResId());
		advert.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Null means the tap started no activity at all.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
