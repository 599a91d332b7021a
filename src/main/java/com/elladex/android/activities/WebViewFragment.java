/*
 * Shows one content page in a WebView, taken from one of three sources in priority order: content
 * restored from saved state, HTML fetched for a section id by a background AsyncGetSectionContent,
 * or a URL from the arguments. A URL has its *|...|* placeholders filled from the app key, the
 * session and the logged-in user. If a user-specific placeholder appears while no user is logged
 * in, a login is started and an authentication listener reruns loadContent once it succeeds.
 * Fetched SectionContent is kept in a field, so onSaveInstanceState can store it and a recreated
 * fragment skips the server call.
 */
package com.elladex.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.SectionContent;
import com.elladex.android.enums.Gender;
import com.elladex.android.helpers.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

public class WebViewFragment extends Fragment {

	public final static String TAG = "WebViewFragment";
	public final static String EXTRA_WEBVIEW_URL = "com.elladex.WEBVIEW_URL";
	public final static String EXTRA_WEBVIEW_SECTIONID = "com.elladex.WEBVIEW_SECTIONID";
	public final static String STATE_SECTION_CONTENT = "sectionContent";
	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncGetSectionContent mAsyncGetSectionContent;
	/**
	 * Holds fetched or restored content; it stays null on the URL path and after a failed fetch,
	 * and then nothing is saved to state.
	 */
	private SectionContent sectionContent = null;
	/**
	 * Non-null only while a login started by loadContent is pending; the listener removes itself
	 * when called, and onDestroy removes it otherwise.
	 */
	private EllaDexRunner.AuthenticationListener mAuthenticationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    	// Runs here rather than in onCreateView because loadContent finds its views through
    	// getView(), which is only set after onCreateView has returned.
    	loadContent(savedInstanceState);
    }
    
    /**
     * Also called with null from the authentication callback, so any saved bundle is ignored then
     * and the URL is rebuilt with the logged-in user's values. The spinner is shown and the
     * WebView hidden first, and each branch below decides when they swap.
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void loadContent(Bundle savedInstanceState) {
        ProgressBar progress = (ProgressBar)getView().findViewById(R.id.loading);
        progress.setVisibility(View.VISIBLE);

        // A missing URL becomes an empty string, so the branches below can compare with equals
        // without null checks.
        String url = getArguments().getString(EXTRA_WEBVIEW_URL);
        if (url == null)
        	url = "";
        
        int sectionId = getArguments().getInt(EXTRA_WEBVIEW_SECTIONID, 0);
        
        WebView wv = (WebView)getView().findViewById(R.id.my_webview);
        wv.setVisibility(View.GONE);
        wv.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Override default function to handle tel and mailto links properly
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retVal = false;
                if (url.startsWith("tel:")) { 
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri
                            .parse(url)));
                    retVal = true;
                } else if (url.startsWith("mailto:")) {
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    String emailAddress = MailTo.parse(url).getTo();
                    // The To address is added only when present, so a bare mailto: link still
                    // opens the chooser, with no recipient filled in.
                    if (!TextUtils.isEmpty(emailAddress)) {
                        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                new String[] { emailAddress });
                    }
                    emailIntent.setType("plain/text");
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_email)));
                    retVal = true;
                }
                return retVal;
            }
            
        });

		Log.d(TAG, "SectionId:" + sectionId);
		Log.d(TAG, "Url:" + url);
        
        // Saved state wins over both the URL and the section id, so a recreated fragment reuses
        // content it already fetched.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SECTION_CONTENT)) {
    		Log.d(TAG, "Getting content from state");
        	sectionContent = savedInstanceState.getParcelable(STATE_SECTION_CONTENT);
        	loadContentFromSectionContent();
        } else if (url.equals("") && sectionId > 0) {
        	Log.d(TAG, "Getting content from server");
            // Start lengthy operation in a background thread
        	mAsyncGetSectionContent = new AsyncGetSectionContent();
        	mAsyncGetSectionContent.execute(sectionId);
        } else if (!url.equals("")) {
    		Log.d(TAG, "Getting content from Url");

    		// PDF links are wrapped in an embedded online document viewer URL, with the original
    		// URL appended as its url parameter.
    		if (url.toLowerCase().endsWith(".pdf"))
			{
				url = "http://docs.google.com/gview?embedded=true&url=" + url;
			}
    		
			// Each tag is a regex for the literal *|NAME|*, and the (?i) prefix makes it
			// case-insensitive, so *|AppKey|* is replaced too. The app key and session key need no
			// login and are substituted on every URL.
			String tag = "\\*\\|appkey\\|\\*";
			url = url.replaceAll("(?i)" + tag,getString(R.string.app_key));

			tag = "\\*\\|SESSIONKEY\\|\\*";
			url = url.replaceAll("(?i)" + tag,EllaDexRunner.getInstance().getSession().SessionKey);

			boolean loggedIn = Globals.User != null;
			boolean requiresAuth = false;
			
			tag = "\\*\\|AUTHTOKEN\\|\\*";
			// User-specific tags are tested with matches first, so a URL without the tag never
			// forces a login.
			if (url.matches( "(?i).*" + tag + ".*")) {
				if (loggedIn)
					url = url.replaceAll("(?i)" + tag, Globals.CurrentAuthToken.Token);
				else
					requiresAuth = true;
			}

			// With a logged-in user whose UserId is 42, *|USERID|* becomes 42.
			tag = "\\*\\|USERID\\|\\*";
			if(url.matches( "(?i).*" + tag + ".*")) {
				if (loggedIn)
					url = url.replaceAll("(?i)" + tag, Integer.toString(Globals.User.UserId));
				else
					requiresAuth = true;
			}
			
			tag = "\\*\\|FIRSTNAME\\|\\*";
			if (url.matches( "(?i).*" + tag + ".*"))
			{
				if (loggedIn){
					try {
						// Names are URL-encoded as UTF-8 so they survive inside a query string; a
						// space, for example, becomes +.
						url = url.replaceAll("(?i)" + tag, URLEncoder.encode(Globals.User.Firstname, "utf-8"));
					} catch (UnsupportedEncodingException e) {}
				}
				else
					requiresAuth = true;
			}
			
			tag = "\\*\\|LASTNAME\\|\\*";
			if(url.matches( "(?i).*" +tag + ".*"))
			{
				if (loggedIn){
					try {
						url = url.replaceAll("(?i)" + tag, URLEncoder.encode(Globals.User.LastName, "utf-8"));
					} catch (UnsupportedEncodingException e) {}
				}
				else
					requiresAuth = true;
			}		

			tag = "\\*\\|GENDER\\|\\*";
			if(url.matches( "(?i).*" +tag + ".*"))
			{
				if (loggedIn){
					String gender;
					// Any gender other than MALE or FEMALE is sent as U.
					if (Globals.User.UserGender.equals(Gender.MALE))
						gender = "M";
					else if (Globals.User.UserGender.equals(Gender.FEMALE))
						gender = "F";
					else 
						gender = "U";
					url = url.replaceAll("(?i)" + tag, gender);
				}
				else
					requiresAuth = true;
			}	
			
			// A single user-specific tag without a user blocks the load, so the page is never
			// shown with user tags left unfilled.
			if (requiresAuth) {
				// User is not logged in, log them in via facebook
				mAuthenticationListener = new EllaDexRunner.AuthenticationListener() {
					@Override
					public void onAuthenticationStateChanged(boolean authenticated, int exceptionMessageResourceId) {
						// Removed before acting, so the listener fires at most once; if
						// authentication fails, nothing reloads and the spinner stays visible.
						EllaDexRunner.getInstance().removeAuthenticationListener(mAuthenticationListener);
						mAuthenticationListener = null;
						if (authenticated) {
							loadContent(null);
						}
					}
				};
				
				EllaDexRunner.getInstance().addAuthenticationListener(mAuthenticationListener);
				EllaDexRunner.getInstance().getFB().openSession(getActivity(), true, true);
			} else {
				wv.loadUrl(url);
				
	            // The zoom and wide-viewport settings are applied only on this URL path; section
	            // HTML is shown with the defaults.
	            webSettings.setLoadWithOverviewMode(true);
	            webSettings.setUseWideViewPort(true);
	            webSettings.setSupportZoom(true);
	            webSettings.setBuiltInZoomControls(true);

	            progress.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
			}
        }

    }
    
    @Override
    public void onDestroy() {
    	// cancel(true) also makes onPostExecute skip its work, so a result that arrives after
    	// destruction is not shown.
    	if (mAsyncGetSectionContent != null)
    		if (mAsyncGetSectionContent.getStatus() == AsyncTask.Status.RUNNING)
    			mAsyncGetSectionContent.cancel(true);
    	
    	// Unregistering stops a later login from calling loadContent on a fragment that no longer
    	// exists.
    	if (mAuthenticationListener != null) {
    		EllaDexRunner.getInstance().removeAuthenticationListener(mAuthenticationListener);
    		mAuthenticationListener = null;
    	}
    	super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Only fetched content is saved; a URL page is rebuilt from the arguments when the
    	// fragment is recreated.
    	if (sectionContent != null)
    		outState.putParcelable(STATE_SECTION_CONTENT, sectionContent);
    	
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Hides the spinner in every case but shows the WebView only when content exists, so after a
     * failed fetch the page is left blank.
     */
    private void loadContentFromSectionContent() {
		Log.d(TAG, "Loading content");
    	ProgressBar progress = (ProgressBar)getView().findViewById(R.id.loading);
    	progress.setVisibility(View.GONE);
    	
    	if (sectionContent != null) {
	        WebView wv = (WebView)getView().findViewById(R.id.my_webview);
	        wv.setVisibility(View.VISIBLE);
	        // Base64, because loadData reads '#' and '%' in plain data as URL syntax.
	        wv.loadData(Base64.encodeToString(sectionContent.Text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
    	}
    }
    
	private class AsyncGetSectionContent extends AsyncTask<Integer, Integer, SectionContent> {

		@Override
		protected SectionContent doInBackground(Integer... params) {
			// Only the first id is read; loadContent passes exactly one.
			Integer sectionId = params[0];
			
			// With no attached activity the task returns null, which onPostExecute handles as a
			// failed fetch.
			Context appContext;
			Activity activity = getActivity();
			if(activity != null)
				appContext = activity.getApplicationContext();
			else
				return null;
			if (appContext == null)
				return null;
			
			WebServiceHandler ws = new WebServiceHandler(appContext);
			SectionContent sectionContentLoaded = null;
			
			// Any exception from the web service is printed and turned into a null result.
			try {
				sectionContentLoaded = ws.GetSectionContent(sectionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return sectionContentLoaded;
		}

		@Override
	     protected void onPostExecute(SectionContent sc) {

			// Runs on the UI thread, so it can set sectionContent and update the views directly.
			if (!this.isCancelled()) {
				// got data, show it
				if (sc != null) {
					sectionContent = sc;
					loadContentFromSectionContent();
				} else {
					// a failed fetch: stop the spinner and say so
					loadContentFromSectionContent();
					Message.showUnableToProcessRequestAlert(getActivity());
				}
			}
		}

	}
}
