// Stand-in for Facebook's servers behind the Facebook Android SDK 3.x (not served here, and not
// reachable): the one local account that signs in, and what the app publishes, kept in memory.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The account (id, name, first_name, last_name, gender, birthday MM/dd/yyyy, email and friends
 * [{id, name}]) is read from the class path resource com/facebook/account.json. Tests may swap it
 * with {@link #set(JSONObject)}. Posts, photos and app requests are kept by id.
 */
public final class LocalAccount {
	private static final String RESOURCE = "com/facebook/account.json";

	private static JSONObject sAccount = null;
	private static final Map<String, JSONObject> sObjects = new HashMap<String, JSONObject>();
	private static long sNextId = 1000001;

	private LocalAccount() {
	}

	/** The account that signs in (the bundled one unless a test set another). */
	public static synchronized JSONObject get() {
		if (sAccount == null) {
			sAccount = load();
		}
		return sAccount;
	}

	/** Swaps the account (null goes back to the bundled one) and forgets what was published. */
	public static synchronized void set(JSONObject account) {
		sAccount = account;
		sObjects.clear();
	}

	/** A post, photo or app request published through the stand-in, or null. */
	public static synchronized JSONObject getObject(String id) {
		return sObjects.get(id);
	}

	/** The profile: the account without its friends. */
	static synchronized JSONObject getProfile() {
		JSONObject profile = copy(get());
		profile.remove("friends");
		return profile;
	}

	static synchronized JSONArray getFriends() {
		JSONArray friends = get().optJSONArray("friends");
		return friends == null ? new JSONArray() : friends;
	}

	/** The friend's name, or null when the id is not a friend. */
	static synchronized String getFriendName(String id) {
		JSONArray friends = getFriends();
		for (int i = 0; i < friends.length(); i++) {
			JSONObject friend = friends.optJSONObject(i);
			if (friend != null && id.equals(friend.optString("id"))) {
				return friend.optString("name");
			}
		}
		return null;
	}

	/** Stores the object under a new id (also put in it as "id") and returns the id. */
	public static synchronized String add(JSONObject object) {
		String id = newId();
		try {
			object.put("id", id);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		sObjects.put(id, object);
		return id;
	}

	static synchronized String newId() {
		return String.valueOf(sNextId++);
	}

	static JSONObject copy(JSONObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONObject load() {
		InputStream in = LocalAccount.class.getClassLoader().getResourceAsStream(RESOURCE);
		if (in == null) {
			throw new IllegalStateException("Missing class path resource " + RESOURCE);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
