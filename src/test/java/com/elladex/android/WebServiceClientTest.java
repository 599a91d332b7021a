package com.elladex.android;

import static org.junit.Assert.assertNotEquals;

import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest extends AppTestSupport {

	@Test
	public void expiredSessionAndTokenAreRenewedAndTheCallRetried() throws Exception {
		MainActivity main = launch();
		String sessionKey = EllaDexRunner.getInstance().getSession().SessionKey;
		server.expireSessions();
		tapRow(main, "Events");
		GenericFragmentActivity events = next(main, GenericFragmentActivity.class);
		waitFor(() -> screen(events).contains("Techno Saturday"));
		assertNotEquals("fault 99 renewed the session", sessionKey, EllaDexRunner.getInstance().getSession().SessionKey);

		login(main);
		String token = Globals.CurrentAuthToken.Token;
		server.expireTokens();
		tapRow(main, "Rewards");
		GenericFragmentActivity rewards = next(main, GenericFragmentActivity.class);
		tapRow(rewards, "My points");
		GenericFragmentActivity points = next(rewards, GenericFragmentActivity.class);
		waitFor(() -> screen(points).startsWith("You have 50 points"));
		assertNotEquals("fault 94 logged in again", token, Globals.CurrentAuthToken.Token);
	}
}
