/*
 * Checks that the app recovers when the test venue service expires its credentials. After sessions
 * expire, opening Events still lists events under a new session key. After login and expired
 * tokens, the points screen under Rewards still shows the balance under a new auth token.
 */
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
		// Read before expiry, to prove that the key changes.
		String sessionKey = EllaDexRunner.getInstance().getSession().SessionKey;
		server.expireSessions();
		GenericFragmentActivity events = open(main, "Events");
		waitFor(() -> screen(events).contains("Techno Saturday"));
		assertNotEquals("fault 99 renewed the session", sessionKey, EllaDexRunner.getInstance().getSession().SessionKey);

		login(main);
		String token = Globals.CurrentAuthToken.Token;
		server.expireTokens();
		GenericFragmentActivity rewards = open(main, "Rewards");
		GenericFragmentActivity points = open(rewards, "My points");
		waitFor(() -> screen(points).startsWith("You have 50 points"));
		assertNotEquals("fault 94 logged in again", token, Globals.CurrentAuthToken.Token);
	}
}
