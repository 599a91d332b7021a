package com.elladex.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.Metadata;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.Session;
import com.elladex.android.entities.Setting;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.UserConsent;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for the venue, session, sections, settings and loyalty actions. The data
 * fields stay null until Preflight has filled them in.
 */
public class EllaDexRunner {
	
	private static final String TAG = "EllaDexRunner";
	private static EllaDexRunner instance = null;
	
	public boolean isInitialised = false;
	
	private Context context;
	private MyFacebookHandler fb = null;
	private Session session = null;
	private Venue venue = null;
	private List<Section> sections = null;
	private List<Setting> settings = null;
	private List<LoyaltyAction> loyaltyActions = null;
	private List<RunnerListener> runnerListeners;
	private List<AuthenticationListener> authenticationListeners;
	private List<SectionsRefreshedListener> sectionsRefreshedListeners;
	private UserConsent marketingConsent;
	
	private EllaDexRunner() { }
	
	/**
	 * Returns the EllaDexRunner singleton instance.
	 * @return EllaDexRunner singleton instance.
	 */
	public static EllaDexRunner getInstance() {
		if (instance == null) {
			instance = new EllaDexRunner();
		}
		return instance;
	}
	
	/**
	 * This must run before any add/remove listener call, because the listener lists are only
	 * created here. Calling it again replaces the lists and drops every listener registered so
	 * far.
	 */
	public void init(Context context) {
		this.context = context;
		runnerListeners = new ArrayList<RunnerListener>();
		authenticationListeners = new ArrayList<AuthenticationListener>();
		sectionsRefreshedListeners  = new ArrayList<SectionsRefreshedListener>();

		// Runs on a background thread. The data getters may still return null until
		// RunnerListener.onInitialised fires.
		new Preflight(context).execute();
	}
	
	/**
	 * Adds a listener for notification of when the EllaDexRunner is initialised.
	 * @param listener RunnerListener implementation.
	 */
	public void addRunnerListener(RunnerListener listener) {
		runnerListeners.add(listener);
	}

	/**
	 * Removes a RunnerListener.
	 * @param listener RunnerListener implementation.
	 */
	public void removeRunnerListener(RunnerListener listener) {
		runnerListeners.remove(listener);
	}

	/**
	 * Adds a listener for notification of when user has logged in or logged out.
	 * @param listener AuthenticationListener implementation.
	 */
	public void addAuthenticationListener(AuthenticationListener listener) {
		authenticationListeners.add(listener);
	}

	/**
	 * Removes a AuthenticationListener.
	 * @param listener AuthenticationListener implementation.
	 */
	public void removeAuthenticationListener(AuthenticationListener listener) {
		authenticationListeners.remove(listener);
	}

	public void addSectionsRefreshedListener(SectionsRefreshedListener listener) {
		sectionsRefreshedListeners.add(listener);
	}

	public void removeSectionsRefreshedListener(SectionsRefreshedListener listener) {
		sectionsRefreshedListeners.remove(listener);
	}

	/**
	 * Returns a lazily created, shared instance of the MyFacebookHandler class.
	 * @return MyFacebookHandler instance.
	 */
	public MyFacebookHandler getFB() {
		// Built with the context passed to init, so calling this before init gives the handler a
		// null context.
		if (fb == null) { 
			fb = new MyFacebookHandler(context);
		}
		return fb;
	}
	
	/**
	 * Returns the current WebSession.
	 * @return WebSession.
	 */
	public Session getSession() { return session; }
	
	/**
	 * Sets the WebSession.
	 * @param session WebSession to be used.
	 */
	public void setSession(Session session) { this.session = session; }

	/**
	 * Returns the current Venue.
	 * @return Venue instance.
	 */
	public Venue getVenue() { return venue; }

	/**
	 * Returns the current Venue's FBPlaceId, or "0" if no venue is loaded.
	 * @return FBPlaceId.
	 */
	public String getFBPlaceId() { return venue != null ? venue.FBPlaceId : "0"; }

	/**
	 * Returns the current list of sections for the venue.
	 * @return List of Section.
	 */
	public List<Section> getSections() {
		return sections;  
	}

	/**
	 * Returns the current list of settings for the venue.
	 * @return List of Setting.
	 */
	public List<Setting> getSettings() { return settings; }
	
	/**
	 * Returns the current list of loyalty actions available on the venue.
	 * @return List of LoyaltyAction.
	 */
	public List<LoyaltyAction> getLoyaltyActions() { return loyaltyActions; }
	
	public UserConsent getMarketingConsent() { return marketingConsent; }
	public void setMarketingConsent(UserConsent consent) { marketingConsent = consent; }
	
	/**
	 * Authentication listeners are notified first. The section refresh runs afterwards, so
	 * SectionsRefreshedListener fires later, on the main thread.
	 */
	public void onAuthenticationStateChanged(boolean isLoggedIn, int resourceId) {
		// A copy, so a listener may remove itself while it is notified (WebViewFragment does).
		for (AuthenticationListener l : new ArrayList<AuthenticationListener>(authenticationListeners)) {
			if (l != null) {
				l.onAuthenticationStateChanged(isLoggedIn, resourceId);
			}
		}
		new RefreshSectionsAsync(context).execute();
	}

	public class RefreshSectionsAsync extends AsyncTask<Void, Integer, Boolean> {
		private Context context;
		
		public RefreshSectionsAsync(Context context) {
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Before Preflight finishes, nothing is fetched, but the task still reports success
			// and listeners are notified with unchanged sections.
			if (isInitialised) {
				WebServiceHandler ws = new WebServiceHandler(context);
	
				Log.d(TAG, "RefreshSections: Get Sections");
				try {
					// If the fetch fails, sections keeps its previous value, and listeners are
					// still notified because the task always returns true.
					sections = ws.GetSections();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Log.d(TAG, "RefreshSections: Complete");
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				for (SectionsRefreshedListener l : sectionsRefreshedListeners) {
					if (l != null) {
						l.onSectionsRefreshed();
					}
				}
			}
		}
	}
	
	/**
	 * Loads the session, metadata, venues and loyalty actions once, then marks the runner
	 * initialised.
	 */
	private class Preflight extends AsyncTask<Void, Integer, Boolean> {
		private Context context;
		
		public Preflight(Context context) {
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Each fetch has its own try block so one failing call does not stop the rest. A
			// failed fetch leaves its field as it was, usually null, and the result false.
			boolean fetched = true;
			if (!isInitialised) {
				WebServiceHandler ws = new WebServiceHandler(context);
	
				Log.d(TAG, "Preflight: Get Session");
				try {
					// Fetched first because later requests may attach this session's key.
					session = ws.GetSession();
				} catch (Exception e) {
					e.printStackTrace();
					fetched = false;
				}
				
				Log.d(TAG, "Preflight: Get Metadata");
				try {
					Metadata m = ws.GetMetadata();
					// If GetMetadata throws, neither sections nor settings is assigned.
					sections = m.Sections;
					settings = m.Settings;
				} catch (Exception e) {
					e.printStackTrace();
					fetched = false;
				}
	
				try {
					List<Venue> venues = ws.GetVenues();
					// Only the first venue is kept. An empty list leaves venue null, so
					// getFBPlaceId returns "0".
					if (venues.size() > 0) {
						venue = venues.get(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					fetched = false;
				}
	
				Log.d(TAG, "Preflight: Get Loyalty Actions");
				try {
					loyaltyActions = ws.GetLoyaltyActions();
				} catch (Exception e) {
					e.printStackTrace();
					fetched = false;
				}
			}
			
			Log.d(TAG, "Preflight: Complete");
			
			return fetched;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// After a failed fetch the runner stays uninitialised, so the next init fetches again.
			if (result) {
				isInitialised = true;
				for (RunnerListener l : runnerListeners) {
					if (l != null) {
						l.onInitialised();
					}
				}
			}
		}

	}

	/**
	 * Interface definition for a callback to be invoked when the EllaDexRunner has been initialised.
	 */
	public interface RunnerListener {
		public void onInitialised();
	}

	/**
	 * Interface definition for a callback to be invoked when the authentication state changes.
	 */
	public interface AuthenticationListener {
		public void onAuthenticationStateChanged(boolean isLoggedIn, int resourceId);
	}

	/**
	 * Interface definition for a callback to be invoked when sections is refreshed.
	 */
	public interface SectionsRefreshedListener {
		public void onSectionsRefreshed();
	}

}
