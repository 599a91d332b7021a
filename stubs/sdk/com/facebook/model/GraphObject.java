// Stand-in for the Facebook Android SDK 3.x com.facebook.model.GraphObject (the SDK is not served
// here): a Graph API object backed by its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	/** The property's value as the JSON holds it (JSONObject, JSONArray, String, ...), or null. */
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();

	final class Factory {
		private Factory() {
		}

		/** Wraps the JSON as a GraphObject or a GraphUser. */
		public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
			return graphObjectClass.cast(new JsonGraphUser(json));
		}
	}

	/** One implementation serves both interfaces. */
	final class JsonGraphUser implements GraphUser {
		private final JSONObject mJson;

		private JsonGraphUser(JSONObject json) {
			mJson = json;
		}

		@Override
		public Object getProperty(String propertyName) {
			Object value = mJson.opt(propertyName);
			return value == JSONObject.NULL ? null : value;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return mJson;
		}

		@Override
		public String getId() {
			return (String) getProperty("id");
		}

		@Override
		public String getName() {
			return (String) getProperty("name");
		}

		@Override
		public String getFirstName() {
			return (String) getProperty("first_name");
		}

		@Override
		public String getLastName() {
			return (String) getProperty("last_name");
		}

		@Override
		public String getBirthday() {
			return (String) getProperty("birthday");
		}

		@Override
		public String toString() {
			return "GraphObject{" + mJson + "}";
		}
	}
}
