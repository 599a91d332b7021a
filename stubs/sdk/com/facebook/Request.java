// Stand-in for the Facebook Android SDK 3.x com.facebook.Request (the SDK is not served here):
// Graph requests answered in memory from the local account (see LocalAccount), with no network.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers GET me (the profile), GET me/friends ({"data": [{id, name}]}), POST me/feed and
 * me/photos (kept in memory, answered {"id": new id}; without publish_actions an error 200) and
 * GET of a published object's id (a post's "tags" CSV read back as {"with_tags": {"data": [...]}}).
 * "fields" limits the answer to those fields (and the id). Anything else is an error 100, and any
 * request without an open session an error 190.
 */
public class Request {
	private final Session mSession;
	private final String mGraphPath;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;
	private Bundle mParameters;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject graphObject = response.getGraphObject();
					callback.onCompleted(graphObject == null ? null
							: GraphObject.Factory.create(graphObject.getInnerJSONObject(), GraphUser.class), response);
				}
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					List<GraphUser> users = null;
					if (response.getGraphObject() != null) {
						users = new ArrayList<GraphUser>();
						JSONArray data = (JSONArray) response.getGraphObject().getProperty("data");
						for (int i = 0; i < data.length(); i++) {
							users.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
						}
					}
					callback.onCompleted(users, response);
				}
			}
		});
	}

	public final void setParameters(Bundle parameters) {
		mParameters = parameters == null ? new Bundle() : new Bundle(parameters);
	}

	public final Bundle getParameters() {
		return mParameters;
	}

	Callback getCallback() {
		return mCallback;
	}

	/** Answers on a background thread; the callback runs on the main thread. */
	public final RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** The stand-in's Graph answer (called off the main thread by RequestAsyncTask). */
	Response answer() {
		if (mSession == null || !mSession.isOpened()) {
			return error(FacebookRequestError.CODE_NO_SESSION, "An active access token must be used to query information about the current user.");
		}
		try {
			String path = mGraphPath == null ? "" : mGraphPath;
			if (mHttpMethod == HttpMethod.GET) {
				if (path.equals("me")) {
					return success(selectFields(LocalAccount.getProfile()));
				}
				if (path.equals("me/friends")) {
					return success(new JSONObject().put("data", LocalAccount.getFriends()));
				}
				JSONObject object = LocalAccount.getObject(path);
				if (object != null) {
					return success(selectFields(withTags(object)));
				}
			} else if (mHttpMethod == HttpMethod.POST && (path.equals("me/feed") || path.equals("me/photos"))) {
				if (!mSession.getPermissions().contains("publish_actions")) {
					return error(FacebookRequestError.CODE_PERMISSION, "(#200) The user hasn't authorized the application to perform this action");
				}
				String id = LocalAccount.add(publishedObject(path));
				return success(new JSONObject().put("id", id));
			}
			return error(FacebookRequestError.CODE_INVALID_REQUEST, "Unsupported " + mHttpMethod + " request: " + path);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The string parameters, and a bitmap's width and height. */
	private JSONObject publishedObject(String path) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("type", path.equals("me/feed") ? "status" : "photo");
		for (String key : mParameters.keySet()) {
			Object value = mParameters.get(key);
			if (value instanceof String) {
				object.put(key, value);
			} else if (value instanceof Bitmap) {
				object.put("width", ((Bitmap) value).getWidth());
				object.put("height", ((Bitmap) value).getHeight());
			}
		}
		return object;
	}

	/** Adds with_tags {"data": [{id, name}]} from the "tags" CSV of friend ids. */
	private static JSONObject withTags(JSONObject object) throws JSONException {
		JSONObject copy = LocalAccount.copy(object);
		JSONArray data = new JSONArray();
		for (String id : copy.optString("tags").split(",")) {
			String name = id.length() == 0 ? null : LocalAccount.getFriendName(id.trim());
			if (name != null) {
				data.put(new JSONObject().put("id", id.trim()).put("name", name));
			}
		}
		copy.put("with_tags", new JSONObject().put("data", data));
		return copy;
	}

	private JSONObject selectFields(JSONObject json) throws JSONException {
		String fields = mParameters.getString("fields");
		if (fields == null || fields.trim().length() == 0) {
			return json;
		}
		List<String> wanted = Arrays.asList(fields.replace(" ", "").split(","));
		JSONObject selected = new JSONObject();
		selected.put("id", json.opt("id"));
		for (String field : wanted) {
			if (json.has(field)) {
				selected.put(field, json.get(field));
			}
		}
		return selected;
	}

	private static Response success(JSONObject json) {
		return new Response(GraphObject.Factory.create(json, GraphObject.class), null);
	}

	private static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}

	@Override
	public String toString() {
		return "{Request: " + mHttpMethod + " " + mGraphPath + ", parameters: " + mParameters + "}";
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}
}
