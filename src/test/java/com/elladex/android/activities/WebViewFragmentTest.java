/*
 * Robolectric tests of the web view screen. They cover HTML section content passed to the web view
 * as data, a failed content fetch that ends in an error dialog with the loading view hidden, link
 * placeholders filled with app key, session, auth token and user fields, PDF links opened through
 * an embedded viewer, and user links that start the login activity first. Each test edits the
 * served data before opening the page. It waits for the web view's last load, because content
 * arrives after the page opens.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.facebook.LocalAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest extends AppTestSupport {

	@Test
	public void htmlSectionShowsItsContent() throws Exception {
		GenericFragmentActivity page = openFromMenu("About us");
		waitFor(() -> shadowOf(webView(page)).getLastLoadData() != null);
		assertEquals("<h1>About Ella's</h1><p>A late-night bar and club on Harbour Row since 2009.</p>", shown(webView(page)));
	}

	@Test
	public void htmlWithHashAndPercentShowsWhole() throws Exception {
		// Under the non-base64 branch of shown, '#' would cut the text and '%' would be read as an
		// escape, so this text comes back whole only when it is loaded as base64.
		server.data().getJSONObject("SectionContents").put("10", "<p>Table #4: 20% off</p>");
		GenericFragmentActivity page = openFromMenu("About us");
		waitFor(() -> shadowOf(webView(page)).getLastLoadData() != null);
		assertEquals("<p>Table #4: 20% off</p>", shown(webView(page)));
	}

	@Test
	public void failedContentFetchSaysSoInsteadOfSpinning() throws Exception {
		// Key 10 holds the About us content (see the test above), so removing it makes that fetch
		// fail.
		server.data().getJSONObject("SectionContents").remove("10");
		GenericFragmentActivity page = openFromMenu("About us");
		waitFor(() -> dialog().length() > 0);
		assertEquals("Something went wrong | Your request could not be processed. Please try again later. | OK", dialog());
		// The loading view must be hidden once the error shows, not left visible behind the
		// dialog.
		assertFalse(page.findViewById(R.id.loading).isShown());
	}

	@Test
	public void linkFillsAppKeyAndSessionAndOpensPdfThroughViewer() throws Exception {
		MainActivity main = launch();
		tapRow(main, "Book a table");
		// Read after the tap, because the expected URL embeds the current session key.
		String session = EllaDexRunner.getInstance().getSession().SessionKey;
		assertEquals(server.baseUrl() + "/web/book?key=elladex-demo-key&session=" + session,
				shadowOf(webView(next(main, GenericFragmentActivity.class))).getLastLoadedUrl());

		tapRow(main, "Drinks menu");
		// A PDF link is not loaded directly. Its full URL is appended unencoded as the url
		// parameter of an embedded viewer.
		assertEquals("http://docs.google.com/gview?embedded=true&url=" + server.baseUrl() + "/files/drinks-menu.pdf",
				shadowOf(webView(next(main, GenericFragmentActivity.class))).getLastLoadedUrl());
	}

	@Test
	public void userLinkLogsInFirstThenFillsUserPlaceholders() throws Exception {
		// Each pair is the account's gender and the letter expected in the URL; an empty gender
		// gives U.
		String[][] genders = { { "male", "M" }, { "female", "F" }, { "", "U" } };
		for (String[] gender : genders) {
			stopServer();
			startServer();
			// LocalAccount.set also clears anything the account published, so each round starts
			// fresh.
			JSONObject account = new JSONObject(LocalAccount.get().toString()).put("gender", gender[0]);
			LocalAccount.set(account);
			GenericFragmentActivity page = openFromMenu("My profile");
			// Nothing loads before login; the page starts the login activity instead.
			assertNull(shadowOf(webView(page)).getLastLoadedUrl());
			assertEquals(FacebookLoginActivity.class.getName(),
					shadowOf(page).getNextStartedActivity().getComponent().getClassName());
			login(page);
			waitFor(() -> shadowOf(webView(page)).getLastLoadedUrl() != null);
			// Token and user id are read only after login, since the URL carries the values that
			// login set.
			assertEquals(server.baseUrl() + "/web/profile?token=" + Globals.CurrentAuthToken.Token + "&user="
					+ Globals.User.UserId + "&first=Sam&last=Carter&gender=" + gender[1],
					shadowOf(webView(page)).getLastLoadedUrl());
		}
	}

	@Test
	public void resetAtNextStartLogsOutBeforeUserLinks() throws Exception {
		setSetting("ResetFacebook", "true");
		setSetting("ShowLoginAtLaunch", "true");
		MainActivity first = launch();
		login(next(first, FacebookLoginActivity.class));
		first.finish();

		MainActivity main = launch();
		// Consumes the login activity started at launch, so the next started activity checked
		// comes from the profile page.
		next(main, FacebookLoginActivity.class);
		GenericFragmentActivity page = open(main, "My profile");
		// A null URL shows the earlier login was cleared at this start rather than reused.
		assertNull(shadowOf(webView(page)).getLastLoadedUrl());
		assertEquals(FacebookLoginActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** The page a web view shows from its last loadData: data that is not base64 is a URL's text. */
	private static String shown(WebView wv) {
		// Base64 data is decoded as is. Other data loses everything from the first '#' and is
		// URL-decoded; for example "a%20b#x" becomes "a b".
		ShadowWebView.LoadData d = shadowOf(wv).getLastLoadData();
		return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT)) : Uri.decode(d.data.split("#")[0]);
	}

	private static WebView webView(Activity activity) {
		return activity.findViewById(R.id.my_webview);
	}
}
