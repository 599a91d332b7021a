/*
 * Shows simple alerts from resource ids or from plain strings. The resource-id form and the fixed
 * "unable to process" alert both look up their strings and hand them to the string form, which
 * builds the dialog.
 */
package com.elladex.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;

import com.elladex.android.R;

/**
 * Simple alerts with a title, a message and an OK button that closes them.
 */
public class Message {

	public static void showAlert(Activity activity, int titleId, int messageId) {
		showAlert(activity, activity.getString(titleId), activity.getString(messageId));
	}

	public static void showAlert(Activity activity, String title, String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		// A null listener means OK just dismisses the dialog, and setCancelable lets the back
		// button close it too.
		dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	public static void showUnableToProcessRequestAlert(Activity activity) {
		showAlert(activity, R.string.alert_unable_to_process_title, R.string.alert_unable_to_process_message);
	}
}
