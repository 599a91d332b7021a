/*
 * Tests the purchase claim flow reached through Rewards. It has an intro layout, then a form with
 * amount, validation code and one extra field, then a result layout with the points earned. The
 * extra field is a choice spinner or free text depending on the purchase type. openPurchase
 * supplies a location, launches, logs in and opens the named Rewards row. fill sets the amount and
 * code, and claim submits and returns the result text. A rejected code leaves the form and its
 * typed values in place.
 */
package com.elladex.android.activities;

import static com.elladex.android.activities.CheckinFragmentTest.ok;
import static com.elladex.android.activities.CheckinFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.AppTestSupport;
import com.elladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest extends AppTestSupport {

	@Test
	public void purchaseWithChoiceField() throws Exception {
		GenericFragmentActivity screen = openPurchase("Bar purchase");
		assertTrue(screen(screen), screen(screen).startsWith("Earn points when you buy at the venue"));
		tap(screen, R.id.purchase_l1_btnSubmit);
		assertEquals("Amount spent (GBP)", ((EditText) screen.findViewById(R.id.purchase_l2_txtValue)).getHint());
		Spinner bar = screen.findViewById(R.id.purchase_l2_spinnerData1);
		// Index 2 of the choice spinner is the Terrace bar option; its stored value is checked in
		// the Ledger afterwards.
		assertEquals("Terrace bar", bar.getItemAtPosition(2));

		fill(screen, "12.50", "PC-9999");
		bar.setSelection(2);
		tap(screen, R.id.purchase_l2_btnSubmit);
		// The code PC-9999 is refused by the server.
		waitFor(() -> dialog().contains("That validation code is not valid. Please check it and try again."));
		ok();
		assertTrue("form kept", screen.findViewById(R.id.purchase_l2).isShown());
		assertEquals("12.50", ((EditText) screen.findViewById(R.id.purchase_l2_txtValue)).getText().toString());

		((EditText) screen.findViewById(R.id.purchase_l2_txtCode)).setText("PC-1001");
		// 12.50 spent gives 12 points here, and an amount of 1 gives 1 point in the next test.
		assertEquals("Thanks for your purchase! You earned 12 points.", claim(screen));
		// The chosen option is stored by its value terrace, not by its label.
		assertTrue(server.data().getJSONArray("Ledger").toString().contains("\"Value\":\"terrace\""));
	}

	@Test
	public void validationThenFreeTextField() throws Exception {
		GenericFragmentActivity screen = openPurchase("Table service");
		tap(screen, R.id.purchase_l1_btnSubmit);
		// Table service takes free text, so its spinner is hidden and the text field carries the
		// hint.
		assertFalse(screen.findViewById(R.id.purchase_l2_spinnerData1).isShown());
		EditText table = screen.findViewById(R.id.purchase_l2_txtData1);
		assertEquals("Table number", table.getHint());

		tap(screen, R.id.purchase_l2_btnSubmit);
		// An empty form lists the code, the value and the extra field, the last by its hint text.
		assertTrue(dialog(), dialog().contains("These fields are missing or not valid: Validation Code, Purchase Value, Table number"));
		ok();

		fill(screen, "1", "PC-1002");
		table.setText("7");
		assertEquals("Thanks for your purchase! You earned 1 point.", claim(screen));
	}

	private GenericFragmentActivity openPurchase(String row) throws Exception {
		locatedAt(50.8225, -0.1372);
		MainActivity main = launch();
		login(main);
		GenericFragmentActivity rewards = open(main, "Rewards");
		return open(rewards, row);
	}

	private static void fill(Activity screen, String value, String code) {
		((EditText) screen.findViewById(R.id.purchase_l2_txtValue)).setText(value);
		((EditText) screen.findViewById(R.id.purchase_l2_txtCode)).setText(code);
		// Idling lets the text watchers run before the submit is tapped.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String claim(Activity screen) throws Exception {
		tap(screen, R.id.purchase_l2_btnSubmit);
		waitFor(() -> screen.findViewById(R.id.purchase_l3).isShown());
		return ((TextView) screen.findViewById(R.id.purchase_l3_txtMessage)).getText().toString();
	}
}
