package com.elladex.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elladex.android.activities.GenericFragmentActivity;
import com.elladex.android.activities.MainActivity;
import com.elladex.stub.VenueService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests: a fresh venue-service stand-in per test, the app's process-wide state reset,
 * and the app started as a person starts it.
 */
public abstract class AppTestSupport {
	protected VenueService server;
	/** What the app threw on its background threads, where a device would stop it. */
	private static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// Dates show in the device's zone; the seed's times are meant for UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server = VenueService.start();
		System.setProperty("elladex.webservice.url", server.baseUrl());
		Field instance = EllaDexRunner.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Globals.User = null;
		Globals.FBUser = null;
		Globals.CurrentAuthToken = null;
		Globals.CurrentUserPoints = null;
		Globals.setSelectedUsers(null);
		com.facebook.Session.setActiveSession(null);
		com.facebook.LocalAccount.set(null);
		screens.clear();
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopServer() {
		server.stop();
		if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
	}

	/** Changes a venue setting on the stand-in before the app reads it. */
	protected void setSetting(String key, String value) throws Exception {
		JSONArray settings = server.data().getJSONArray("Settings");
		for (int i = 0; i < settings.length(); i++) {
			if (settings.getJSONObject(i).getString("Key").equals(key)) settings.getJSONObject(i).put("Value", value);
		}
	}

	/** Turns the screen: the activity is recreated as on a rotation. */
	public static void turn(Activity activity) {
		screens.get(activity).recreate();
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
			Thread.sleep(10);
		}
	}

	/** The launcher activity once its root menu shows. */
	protected MainActivity launch() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> list(main) != null && list(main).getCount() > 0);
		return main;
	}

	/** Logs in through the app's Facebook handler, as its login button does. */
	protected static void login(Activity activity) throws Exception {
		EllaDexRunner.getInstance().getFB().openSession(activity, true, false);
		waitFor(() -> Globals.User != null);
	}

	/** Grants the location permission and puts the device at the given place. */
	protected static void locatedAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Taps the list row whose text contains the given title. */
	public static void tapRow(Activity activity, String title) throws Exception {
		waitFor(() -> list(activity) != null && position(list(activity), title) >= 0);
		ListView lv = list(activity);
		int p = position(lv, title);
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getItemIdAtPosition(p));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(ListView lv, String title) {
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getAdapter().isEnabled(i) && texts(lv.getAdapter().getView(i, null, lv)).contains(title)) return i;
		}
		return -1;
	}

	public static ListView list(Activity activity) {
		return find(activity.findViewById(android.R.id.content), ListView.class);
	}

	/** Leaves the screen as Back does: the activity finishes and is destroyed. */
	public static void leave(Activity activity) {
		activity.finish();
		screens.get(activity).pause().stop().destroy();
	}

	/** Runs the main looper until the background tasks queued so far, and those their results start, are done. */
	public static void settle() throws Exception {
		for (int round = 0; round < 3; round++) {
			final boolean[] done = { false };
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
			waitFor(() -> done[0]);
		}
	}

	/** Opens the screen that the activity started last, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("next activity: " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/** Taps a menu row and opens the screen it starts. */
	public static GenericFragmentActivity open(Activity menu, String title) throws Exception {
		tapRow(menu, title);
		return next(menu, GenericFragmentActivity.class);
	}

	protected GenericFragmentActivity openFromMenu(String title) throws Exception {
		return open(launch(), title);
	}

	/** Opens a root menu row logged in, standing at the venue. */
	protected GenericFragmentActivity openLoggedIn(String title) throws Exception {
		locatedAt(50.8225, -0.1372);
		MainActivity main = launch();
		login(main);
		return open(main, title);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return (T) v;
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The texts a person sees under the view. */
	public static String texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return String.join(" | ", out);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; i < lv.getCount(); i++) collect(lv.getAdapter().getView(i, null, lv), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static String screen(Activity activity) {
		return texts(activity.findViewById(android.R.id.content));
	}

	/** The texts of the dialog showing last, or "" when none shows. */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}
}
