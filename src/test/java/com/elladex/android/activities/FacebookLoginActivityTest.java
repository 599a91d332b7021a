/*
 * Drives the Facebook login screen that the start opens when ShowLoginAtLaunch is true, under
 * different venue settings. The consent and terms checkboxes follow the MarketingConsent and
 * TermsAgree settings; when terms are shown, both login and Skip need them ticked. A full login
 * creates the user with consent and refreshes the main menu. A later profile sync either updates
 * the user holding the email or is refused as a duplicate. Each test reads the authentication
 * outcomes through the listener that loginScreen registers.
 */
package com.elladex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.facebook.LocalAccount;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest extends AppTestSupport {
	/**
	 * Set by loginScreen; later waits read the main menu and open sessions on it.
	 */
	private MainActivity main;
	/** What the authentication listeners heard: logged in, or the message id of the failure. */
	private final List<Integer> heard = new ArrayList<Integer>();

	/** The login screen the start opens when ShowLoginAtLaunch is true. */
	private FacebookLoginActivity loginScreen() throws Exception {
		setSetting("ShowLoginAtLaunch", "true");
		main = launch();
		// Registered after launch, so only outcomes of the test's own actions are heard.
		EllaDexRunner.getInstance().addAuthenticationListener((in, resId) -> heard.add(in ? -1 : resId));
		// Fails unless the launch started the login screen.
		return next(main, FacebookLoginActivity.class);
	}

	/** Taps the view showing exactly this text. */
	private static void tap(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText also returns views whose text only contains the string, so only an
		// exact match is clicked.
		for (View v : views) if (((TextView) v).getText().toString().equals(text)) v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bundled Facebook account with another id and the email the seed's user 1 holds. */
	private static JSONObject account(String id) throws Exception {
		// Parsed from the account's text, so the puts change only this copy.
		return new JSONObject(LocalAccount.get().toString()).put("id", id).put("email", "taken@ellas.example");
	}

	@Test
	public void consentPerSettingsTermsRequiredAndLinked() throws Exception {
		setSetting("MarketingConsentPreChecked", "true");
		FacebookLoginActivity login = loginScreen();
		CheckBox consent = login.findViewById(R.id.chkConsent);
		assertEquals("Send me news and offers from Ella's", consent.getText().toString());
		assertTrue(consent.getVisibility() == View.VISIBLE && consent.isChecked());

		String agree = "Please agree to the terms and conditions to continue.";
		tap(login, "Log in with Facebook");
		assertTrue(dialog(), dialog().contains(agree));
		// No active Facebook session means the tap started no login.
		assertNull("no login started", Session.getActiveSession());
		// Dismissed so that the next check sees a fresh dialog.
		ShadowDialog.getLatestDialog().dismiss();
		tap(login, "Skip");
		assertTrue(dialog(), dialog().contains(agree));
		assertFalse(login.isFinishing());

		tap(login, "Read the terms and conditions");
		GenericFragmentActivity terms = next(login, GenericFragmentActivity.class);
		assertEquals(WebViewFragment.class.getName(), terms.getIntent().getStringExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME));
		assertEquals(11, terms.getIntent().getIntExtra("com.elladex.WEBVIEW_SECTIONID", 0));

		// Clears the latest dialog, so an empty dialog() afterwards proves that Skip showed none.
		ShadowDialog.reset();
		login.findViewById(R.id.chkTerms).performClick();
		tap(login, "Skip");
		// With the terms ticked, Skip closes the screen.
		assertTrue(login.isFinishing());
		assertEquals("", dialog());
	}

	@Test
	public void hiddenConsentAndTermsLetSkipThrough() throws Exception {
		setSetting("MarketingConsentShow", "false");
		setSetting("TermsAgreeShow", "false");
		FacebookLoginActivity login = loginScreen();
		// With consent and terms hidden, only the intro text and the two buttons show.
		assertEquals("Log in with Facebook to check in, share photos and collect points for rewards. | Log in with Facebook | Skip", screen(login));
		tap(login, "Skip");
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginCreatesAccountWithConsentAndRefreshesSections() throws Exception {
		FacebookLoginActivity login = loginScreen();
		// Consent is not pre-checked here, so the click ticks it, which is stored as MrkConsent 1
		// below.
		login.findViewById(R.id.chkConsent).performClick();
		login.findViewById(R.id.chkTerms).performClick();
		tap(login, "Log in with Facebook");
		assertTrue(login.isFinishing());
		waitFor(() -> screen(main).contains("Members' lounge"));
		// Exactly one outcome, the login, was heard.
		assertEquals(List.of(-1), heard);
		assertEquals("Sam", Globals.User.Firstname);
		// The new account is the second user, holding the bundled Facebook id.
		JSONObject user = server.data().getJSONArray("Users").getJSONObject(1);
		assertEquals("100000000000001", user.getString("FBId"));
		assertEquals("explicit consent", 1, user.getInt("MrkConsent"));
	}

	@Test
	public void profileSyncUpdatesTheUserOrRefusesATakenEmail() throws Exception {
		// Closes the login screen but keeps main and the listener.
		loginScreen().finish();
		JSONArray users = server.data().getJSONArray("Users");
		// An unknown Facebook id with user 1's email: the sync updates that user's name.
		LocalAccount.set(account("900000000000001").put("first_name", "Thomas").put("last_name", "Taken"));
		EllaDexRunner.getInstance().getFB().openSession(main, true, false);
		waitFor(() -> heard.size() == 1);
		assertEquals(-1, (int) heard.get(0));
		assertEquals("existing user updated", "Thomas", users.getJSONObject(0).getString("FName"));

		Session.getActiveSession().closeAndClearTokenInformation();
		// Closing the session is heard as the second outcome.
		waitFor(() -> heard.size() == 2);
		LocalAccount.set(account("100000000000009"));
		EllaDexRunner.getInstance().getFB().openSession(main, true, false);
		waitFor(() -> heard.size() == 3);
		// Another id with the same email is now refused, reported with the duplicate-email
		// message.
		assertEquals(R.string.alert_login_error_duplicate_email_message, (int) heard.get(2));
		assertTrue(dialog(), dialog().startsWith("Another account already uses the email address of your Facebook profile."));
		// The second user's email stays empty.
		assertEquals("email not taken over", "", users.getJSONObject(1).getString("Email"));
	}
}
