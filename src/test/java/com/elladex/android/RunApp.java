package com.elladex.android;

import com.elladex.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (./run): the app under Robolectric against the venue-service stand-in,
 * printing the first screen. Its name matches no surefire pattern, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends AppTestSupport {
	@Test
	public void start() throws Exception {
		MainActivity main = launch();
		System.out.println("Title: " + main.getActionBar().getTitle());
		for (String row : screen(main).split(" \\| ")) {
			System.out.println("  " + row);
		}
	}
}
