/*
 * Holds the user on a login screen where a terms checkbox may have to be ticked and marketing
 * consent may be given, before skipping or logging in through a Facebook Session. onCreate binds
 * the views and setupUI shows or hides them according to AppSettings; skipLogin and login both
 * pass through checkTermsAgreed first. login records the consent choice on the EllaDexRunner
 * singleton, shows the progress dialog and opens a session; the activity finishes at once if that
 * call returns true, or else when onActivityResult receives the login result.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.helpers.AppSettings;

public class FacebookLoginActivity extends Activity {
	/**
	 * Shared by login, which creates it, and onActivityResult, which dismisses it only if login
	 * has run.
	 */
	ProgressDialog Dialog = null;
	private CheckBox mTermsAgreeCheckbox;
	private TextView mTermsLinkTextView;
	private CheckBox mMarketingConsentCheckbox;
	private static final String TAG = FacebookLoginActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		
		mMarketingConsentCheckbox = (CheckBox)findViewById(R.id.chkConsent);
		mTermsAgreeCheckbox = (CheckBox)findViewById(R.id.chkTerms);
		mTermsLinkTextView = (TextView)findViewById(R.id.txtTermsLink);
		mTermsLinkTextView.setFocusable(false);
		
		setupUI();
	}
	
	/**
	 * Not calling super leaves back presses with no effect, so the screen is left only by skipping
	 * or logging in.
	 */
	@Override
	public void onBackPressed() {
		
	    // Disable Back Button Here
		
	}	
	
	private void setupUI(){
		if (AppSettings.getMarketingConsentShow()){
			mMarketingConsentCheckbox.setText(AppSettings.getMarketingConsentText());
			mMarketingConsentCheckbox.setChecked(AppSettings.getMarketingConsentPreChecked());
			mMarketingConsentCheckbox.setVisibility(View.VISIBLE);
		} else {
			mMarketingConsentCheckbox.setVisibility(View.GONE);
		}
		
		if (AppSettings.getTermsAgreeShow()){
			mTermsAgreeCheckbox.setVisibility(View.VISIBLE);
			mTermsLinkTextView.setVisibility(View.VISIBLE);
		} else {
			mTermsAgreeCheckbox.setVisibility(View.GONE);
			mTermsLinkTextView.setVisibility(View.GONE);
		}		
		
	}
	
	/**
	 * Returns true when the terms checkbox is not shown; otherwise an unchecked box shows an alert
	 * and returns false, blocking both skip and login.
	 */
	private boolean checkTermsAgreed(){
		if (AppSettings.getTermsAgreeShow()){
			if(!mTermsAgreeCheckbox.isChecked()){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(getString(R.string.facebook_terms_alert));
				alertDialog.setPositiveButton(getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
				return false;
			}
		}
		return true;
	}
	
	public void showTerms(View v){
		int sectionId = AppSettings.getTermsAgreeSectionId();
		// check there is a section associated with this terms link
		if (sectionId > 0){
			Intent in = new Intent(FacebookLoginActivity.this, GenericFragmentActivity.class);
			Bundle myArgs = new Bundle();
			myArgs.putInt("com.elladex.WEBVIEW_SECTIONID", sectionId);
			in.putExtras(myArgs);
			in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_CLASSNAME, WebViewFragment.class.getName());
			in.putExtra(GenericFragmentActivity.EXTRA_GENERIC_TITLE, getString(R.string.facebook_terms_view_title));
			// Request code 1 falls to the default branch of onActivityResult, so returning from
			// the terms view just leaves this screen open.
			startActivityForResult(in, 1);
		}
	}

	public void skipLogin(View v) {
		if (checkTermsAgreed()) {
			finish();
		}
	}
	
	public void login(View v) {
		if (checkTermsAgreed()) {
			
			Dialog = new ProgressDialog(this);
			Dialog.setMessage("Connecting to Facebook...");
			Dialog.setIndeterminate(true);
			Dialog.show();
			
			// record the user's choice of marketing consent
			if (AppSettings.getMarketingConsentShow()) {
				// Shown and checked gives EXPLICIT, shown and unchecked gives DENIED, and a hidden
				// checkbox gives IMPLIED.
				if (mMarketingConsentCheckbox.isChecked()) {
					EllaDexRunner.getInstance().setMarketingConsent(UserConsent.EXPLICIT);
				} else {
					EllaDexRunner.getInstance().setMarketingConsent(UserConsent.DENIED);
				}
			} else {
				EllaDexRunner.getInstance().setMarketingConsent(UserConsent.IMPLIED);
			}
			
			// When openSession returns false the dialog stays up and finishing is left to
			// onActivityResult.
			if (EllaDexRunner.getInstance().getFB().openSession(this, true, false)) {
				Dialog.dismiss();
				finish();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// request code used by the Facebook login activity
			case 64206:
				Session session = Session.getActiveSession();
		        session.onActivityResult(this, requestCode, resultCode, data);
		        Log.i(TAG, "Facebook Activity Result received");
		        if ((Dialog != null) && Dialog.isShowing()){
		        	Dialog.dismiss();
		        }
				 // Finishes whatever the resultCode, so a cancelled login also leaves this screen.
				 finish();
		        break;
			default:
				break;
		}
		
	}

}
