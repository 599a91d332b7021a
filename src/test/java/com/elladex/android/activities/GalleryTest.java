/*
 * Drives the galleries list from the root menu through to one gallery's photo pager. It checks the
 * month headers, the galleries listed newest first, and that the photo count a row advertises
 * matches the pager's page count. Both the list rows and the pager's adapter are awaited before
 * any assertion reads them.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;
import com.elladex.android.extensions.EnableDisableViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTestSupport {

	@Test
	public void galleriesByMonthNewestFirstThenPhotosPaged() throws Exception {
		GenericFragmentActivity galleries = openFromMenu("Galleries");
		// The list view can exist before its rows arrive, so both a null list and an empty count
		// are waited out before the row texts are compared.
		waitFor(() -> list(galleries) != null && list(galleries).getCount() > 0);
		assertEquals("October 2030 | Halloween Night | Thursday, 31 Oct 2030 | 3 Photos"
				+ " | Fireworks on the Terrace | Saturday, 05 Oct 2030 | 2 Photos"
				+ " | September 2030 | Opening Weekend | Friday, 20 Sep 2030 | 2 Photos", texts(list(galleries)));

		tapRow(galleries, "Halloween Night");
		// Tapping the row is expected to start the photo screen, whose action bar then carries the
		// gallery's title.
		GalleryActivity photos = next(galleries, GalleryActivity.class);
		assertEquals("Halloween Night", photos.getActionBar().getTitle());
		EnableDisableViewPager pager = (EnableDisableViewPager) photos.findViewById(R.id.view_pager);
		waitFor(() -> pager.getAdapter() != null);
		// Three pages match the 3 Photos shown on the tapped row.
		assertEquals(3, pager.getAdapter().getCount());
	}
}
