/*
 * Wraps each call of the venue web service as a method that builds a JSON request body, sends it
 * through post and turns the reply into entities, mostly with toList and the entities'
 * one-argument JSONObject constructors. Each post creates a new WebServiceClient and posts to the
 * base URL plus the method name. GetSession alone posts without the session key; postObject and
 * postArray always add it, and their addToken flag decides whether the user's token goes too.
 * Helpers turn nulls, dates, enums and lists into the wire forms the service expects.
 * AuthenticateUserUsingFacebookCredentials is the one two-step flow: it validates first and falls
 * back to adding the account.
 */
package com.elladex.android;

import android.content.Context;
import android.os.Build;

import com.facebook.model.GraphUser;
import com.elladex.android.entities.Advert;
import com.elladex.android.entities.AuthToken;
import com.elladex.android.entities.Event;
import com.elladex.android.entities.Gallery;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.GenericResponse;
import com.elladex.android.entities.Guestlist;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.LoyaltyUserRedemption;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.Metadata;
import com.elladex.android.entities.Photo;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionContent;
import com.elladex.android.entities.Session;
import com.elladex.android.entities.Setting;
import com.elladex.android.entities.User;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.Gender;
import com.elladex.android.enums.UserConsent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of the venue web service: one method per call, each posting a JSON object
 * through WebServiceClient.doPost and building the entities from the reply. The session key goes
 * on every call after the handshake; the auth token on the user's own calls and on
 * metadata/sections (so that sections for members come back once logged in).
 */
public class WebServiceHandler {

	/** Fault code of ValidateUser when no account matches the Facebook id. */
	public static final int FAULT_USER_NOT_FOUND = 97;

	/**
	 * Used to build each WebServiceClient and to read the app_key string resource for the
	 * handshake.
	 */
	private Context context;

	public WebServiceHandler(Context context) {
		this.context = context;
	}

	/** A fault reply of the service: {"Code": n, "Message": "..."} with a non-200 status. */
	public static class WebFaultException extends Exception {
		private static final long serialVersionUID = 1L;
		private int code;

		public WebFaultException(int code, String message) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/** The session could not be established or renewed. */
	public static class SessionException extends Exception {
		private static final long serialVersionUID = 1L;

		public SessionException() {
			super();
		}

		public SessionException(String message) {
			super(message);
		}
	}

	/**
	 * Read on each call, so setting the system property elladex.webservice.url sends every later
	 * request to another base than Constants.WEBSERVICE_URL.
	 */
	private static String baseUrl() {
		return System.getProperty("elladex.webservice.url", Constants.WEBSERVICE_URL);
	}

	/**
	 * Returns the raw reply body as a string. Fault replies reach callers as the WebFaultException
	 * declared by doPost, which is what lets AuthenticateUserUsingFacebookCredentials inspect the
	 * fault code.
	 */
	private String post(String method, JSONObject json, boolean addSession, boolean addToken)
			throws JSONException, IOException, WebFaultException, SessionException {
		return new WebServiceClient(context).doPost(baseUrl() + method, json, addSession, addToken);
	}

	/**
	 * Every call except the handshake goes through here or postArray, so the session key is always
	 * added. A reply that is not a JSON object throws JSONException.
	 */
	private JSONObject postObject(String method, JSONObject json, boolean addToken)
			throws JSONException, IOException, WebFaultException, SessionException {
		return new JSONObject(post(method, json, true, addToken));
	}

	private JSONArray postArray(String method, JSONObject json, boolean addToken)
			throws JSONException, IOException, WebFaultException, SessionException {
		// A null body is sent as an empty object {}, so the service always receives a JSON object.
		return new JSONArray(post(method, json != null ? json : new JSONObject(), true, addToken));
	}

	/** Builds one entity from an object of a reply. */
	private interface EntityReader<T> {
		T read(JSONObject json) throws JSONException;
	}

	/**
	 * Keeps the reply's order, and an empty array gives an empty list. Any element that is not an
	 * object, or that its reader rejects, aborts the whole list with JSONException.
	 */
	private static <T> List<T> toList(JSONArray a, EntityReader<T> reader) throws JSONException {
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < a.length(); i++) {
			list.add(reader.read(a.getJSONObject(i)));
		}
		return list;
	}

	private static Object jsonDate(Date date) {
		// Writes the service's date form from epoch milliseconds: a Date whose getTime() is 1500
		// becomes "/Date(1500)/". A null date becomes JSON null.
		return date == null ? JSONObject.NULL : "/Date(" + date.getTime() + ")/";
	}

	private static JSONArray jsonArray(List<String> values) {
		JSONArray a = new JSONArray();
		if (values != null) {
			for (String v : values) {
				a.put(v);
			}
		}
		return a;
	}

	/**
	 * org.json's put removes a key whose value is Java null. Mapping null to JSONObject.NULL keeps
	 * the field in the body, sent as null.
	 */
	private static Object orNull(Object value) {
		return value == null ? JSONObject.NULL : value;
	}

	/** Wire codes: Gender UNKNOWN 0, MALE 1, FEMALE 2. */
	private static int code(Gender g) {
		// Any other value, including null, is sent as 0.
		return g == Gender.MALE ? 1 : g == Gender.FEMALE ? 2 : 0;
	}

	/** Wire codes: UserConsent IMPLIED 0, EXPLICIT 1, DENIED 2. */
	private static int code(UserConsent c) {
		// A null consent is also sent as 0, the same as IMPLIED.
		return c == UserConsent.EXPLICIT ? 1 : c == UserConsent.DENIED ? 2 : 0;
	}

	// ---- session, metadata, venue ----

	public Session GetSession() throws JSONException, IOException, WebFaultException, SessionException {
		// The handshake identifies the app and device. It is posted with neither session nor token
		// because its reply is what creates the Session. A null Build.VERSION.RELEASE is sent as
		// JSON null.
		JSONObject json = new JSONObject();
		json.put("AppKey", context.getString(R.string.app_key));
		json.put("AppType", Constants.APP_TYPE);
		json.put("DevType", Constants.DEVICE_TYPE);
		json.put("OS", Constants.DEVICE_OS_NAME);
		json.put("OSVer", orNull(Build.VERSION.RELEASE));
		return new Session(new JSONObject(post(Constants.WEBSERVICE_METHOD_DEVICE_HANDSHAKE, json, false, false)));
	}

	public Metadata GetMetadata() throws JSONException, IOException, WebFaultException, SessionException {
		// Both the sections and the settings arrays must be in the reply; if either is missing,
		// getJSONArray throws JSONException and no Metadata is returned.
		JSONObject reply = postObject(Constants.WEBSERVICE_METHOD_GET_METADATA, new JSONObject(), true);
		Metadata m = new Metadata();
		m.Sections = toList(reply.getJSONArray(Constants.METADATA_SECTIONS_KEY), Section::new);
		m.Settings = toList(reply.getJSONArray(Constants.METADATA_SETTINGS_KEY), Setting::new);
		return m;
	}

	public List<Section> GetSections() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_SECTIONS, null, true), Section::new);
	}

	public List<Venue> GetVenues() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_VENUES, null, false), Venue::new);
	}

	public List<LoyaltyAction> GetLoyaltyActions() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_LOYALTY_ACTIONS, null, false), LoyaltyAction::new);
	}

	// ---- user ----

	/**
	 * ValidateUser with the Facebook id and access token. When no account matches
	 * (FAULT_USER_NOT_FOUND) and addIfMissing is set, the account is added from the Facebook
	 * profile with the marketing consent FacebookLoginActivity recorded (IMPLIED when none).
	 */
	public AuthToken AuthenticateUserUsingFacebookCredentials(com.facebook.Session fbSession, GraphUser fbUser,
			boolean addIfMissing) throws JSONException, IOException, WebFaultException, SessionException {
		// Checked before any request, since without an open session and a user there is no id or
		// token to send. The local code 94 lets callers tell this case from service faults.
		if (fbSession == null || !fbSession.isOpened() || fbUser == null) {
			throw new WebFaultException(94, "Not logged in to Facebook");
		}
		JSONObject json = new JSONObject();
		json.put("FBId", fbUser.getId());
		json.put("FBTk", orNull(fbSession.getAccessToken()));
		try {
			// Validation is sent without the auth token, because no user is logged in yet and its
			// reply is what carries the token.
			return new AuthToken(postObject(Constants.WEBSERVICE_METHOD_AUTHENTICATE_USER, json, false));
		} catch (WebFaultException e) {
			// The fault goes to the caller unchanged if it is not user-not-found, or if adding is
			// not allowed. IO, JSON and session failures are not caught here at all.
			if (e.getCode() != FAULT_USER_NOT_FOUND || !addIfMissing) {
				throw e;
			}
		}
		UserConsent consent = EllaDexRunner.getInstance().getMarketingConsent();
		if (consent == null) {
			consent = UserConsent.IMPLIED;
		}
		// AddUser takes the same Facebook id and token, with the profile
		json.put("Email", MyFacebookHandler.getEmailFromFBUser(fbUser));
		json.put("FName", orNull(fbUser.getFirstName()));
		json.put("LName", orNull(fbUser.getLastName()));
		json.put("DoB", jsonDate(MyFacebookHandler.getDoBFromFBUser(fbUser)));
		json.put("Gen", code(MyFacebookHandler.getGenderFromFBUser(fbUser)));
		json.put("MrkConsent", code(consent));
		// AddUser's reply is parsed like ValidateUser's and yields the AuthToken directly, with no
		// second validation call. Any fault from AddUser is not caught.
		return new AuthToken(postObject(Constants.WEBSERVICE_METHOD_ADD_USER, json, false));
	}

	public User GetUser() throws JSONException, IOException, WebFaultException, SessionException {
		// Needs the token; the body is empty because the token identifies the user.
		return new User(postObject(Constants.WEBSERVICE_METHOD_GET_USER, new JSONObject(), true));
	}

	/** Declares only WebFaultException (LoginAsync catches no other); other failures become fault -1. */
	public void UpdateUser(String email, String firstname, String lastname, Date dob, String mobileNo,
			Gender gender, UserConsent marketingConsent) throws WebFaultException {
		try {
			JSONObject json = new JSONObject();
			json.put("Email", orNull(email));
			json.put("FName", orNull(firstname));
			json.put("LName", orNull(lastname));
			json.put("DoB", jsonDate(dob));
			json.put("Ph", orNull(mobileNo));
			json.put("Gen", code(gender));
			json.put("MrkConsent", code(marketingConsent));
			// The reply is parsed only to check that it is a JSON object, then discarded.
			postObject(Constants.WEBSERVICE_METHOD_UPDATE_USER, json, true);
		} catch (WebFaultException e) {
			throw e;
		} catch (Exception e) {
			// String.valueOf turns a null cause message into the text "null", so the fault never
			// carries a null message.
			throw new WebFaultException(-1, String.valueOf(e.getMessage()));
		}
	}

	// ---- content ----

	public List<Event> GetEvents() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_EVENTS, null, false), Event::new);
	}

	public List<Gallery> GetGalleries() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_GALLERIES, null, false), Gallery::new);
	}

	public List<Photo> GetPhotos(int galleryId) throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = new JSONObject();
		json.put("GId", galleryId);
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_PHOTOS, json, false), Photo::new);
	}

	public List<Advert> GetAdverts() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_ADVERTS, null, false), Advert::new);
	}

	public List<Guestlist> GetGuestlists() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_GUESTLISTS, null, false), Guestlist::new);
	}

	public SectionContent GetSectionContent(int sectionId) throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = new JSONObject();
		// Section content comes back as one object rather than an array, so it goes through
		// postObject; no token is sent.
		json.put("SId", sectionId);
		return new SectionContent(postObject(Constants.WEBSERVICE_METHOD_GET_SECTION_CONTENT, json, false));
	}

	public GenericResponse PostGuestlistRequest(int guestlistId, String firstname, String lastname, Date dob,
			Gender gender, String email, String mobileNo, int people, String comments)
			throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = new JSONObject();
		// Sent without the token, so every guest detail travels in the body. People is sent as
		// given, with no range check here.
		json.put("GLId", guestlistId);
		json.put("FName", orNull(firstname));
		json.put("LName", orNull(lastname));
		json.put("DoB", jsonDate(dob));
		json.put("Gen", code(gender));
		json.put("Email", orNull(email));
		json.put("Ph", orNull(mobileNo));
		json.put("People", people);
		json.put("Comments", orNull(comments));
		return new GenericResponse(postObject(Constants.WEBSERVICE_METHOD_POST_GUESTLIST_REQUEST, json, false));
	}

	// ---- loyalty ----

	public List<LoyaltyVoucher> GetLoyaltyVouchers() throws JSONException, IOException, WebFaultException, SessionException {
		return toList(postArray(Constants.WEBSERVICE_METHOD_GET_LOYALTY_VOUCHERS, null, false), LoyaltyVoucher::new);
	}

	public LoyaltyUserPoints GetLoyaltyUserPoints() throws JSONException, IOException, WebFaultException, SessionException {
		// Points belong to the user, so the token is required and the body is left empty.
		return new LoyaltyUserPoints(postObject(Constants.WEBSERVICE_METHOD_GET_LOYALTY_USER_POINTS, new JSONObject(), true));
	}

	public LoyaltyUserRedemption PostUserRedemption(int voucherId, int quantity, double latitude, double longitude)
			throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = new JSONObject();
		// Quantity and location are sent as given, with no range check here.
		json.put("LVId", voucherId);
		json.put("Qty", quantity);
		json.put("Lat", latitude);
		json.put("Lng", longitude);
		return new LoyaltyUserRedemption(postObject(Constants.WEBSERVICE_METHOD_POST_LOYALTY_USER_REDEMPTION, json, true));
	}

	/**
	 * Shared base for the four loyalty posts. Providers are sent by ordinal, so reordering
	 * AccountProvider's constants changes the numbers on the wire. userProvider must not be null,
	 * or ordinal() throws NullPointerException.
	 */
	private static JSONObject loyaltyRequest(AccountProvider userProvider, String userId, double latitude,
			double longitude) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserProv", userProvider.ordinal());
		json.put("UserId", orNull(userId));
		json.put("Lat", latitude);
		json.put("Lng", longitude);
		return json;
	}

	private GenericLoyaltyResponse postLoyalty(String method, JSONObject json)
			throws JSONException, IOException, WebFaultException, SessionException {
		// Every loyalty post sends the token.
		return new GenericLoyaltyResponse(postObject(method, json, true));
	}

	public GenericLoyaltyResponse PostCheckin(AccountProvider placeProvider, String placeId,
			AccountProvider userProvider, String userId, ArrayList<String> friendIds, double latitude,
			double longitude, String message) throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = loyaltyRequest(userProvider, userId, latitude, longitude);
		// The place provider is also sent by ordinal and must not be null.
		json.put("PlaceProv", placeProvider.ordinal());
		json.put("PlaceId", orNull(placeId));
		// A null friend list is sent as an empty array rather than as null.
		json.put("Friends", jsonArray(friendIds));
		json.put("Msg", orNull(message));
		return postLoyalty(Constants.WEBSERVICE_METHOD_POST_CHECKIN, json);
	}

	public GenericLoyaltyResponse PostPhoto(AccountProvider placeProvider, String placeId,
			AccountProvider userProvider, String userId, String base64Jpeg, double latitude, double longitude,
			String caption, UserConsent consent) throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = loyaltyRequest(userProvider, userId, latitude, longitude);
		json.put("PlaceProv", placeProvider.ordinal());
		json.put("PlaceId", orNull(placeId));
		// The photo travels inline in the body as Base64 JPEG text, so the request grows with the
		// image.
		json.put("Photo", orNull(base64Jpeg));
		json.put("Caption", orNull(caption));
		// Uses the same codes as MrkConsent; a null consent sends 0.
		json.put("Consent", code(consent));
		return postLoyalty(Constants.WEBSERVICE_METHOD_POST_PHOTO, json);
	}

	public GenericLoyaltyResponse PostPurchase(AccountProvider venueProvider, String venueId,
			AccountProvider userProvider, String userId, double value, String validationCode,
			ArrayList<HashMap<String, String>> fields, double latitude, double longitude)
			throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = loyaltyRequest(userProvider, userId, latitude, longitude);
		json.put("VenueProv", venueProvider.ordinal());
		json.put("VenueId", orNull(venueId));
		json.put("Value", value);
		json.put("Code", orNull(validationCode));
		// Each map becomes one object with the same keys: a map of "Size" to "L" and "Note" to
		// null becomes {"Size":"L","Note":null}. A null list sends an empty array.
		JSONArray f = new JSONArray();
		if (fields != null) {
			for (HashMap<String, String> field : fields) {
				JSONObject o = new JSONObject();
				for (Map.Entry<String, String> e : field.entrySet()) {
					o.put(e.getKey(), orNull(e.getValue()));
				}
				f.put(o);
			}
		}
		json.put("Fields", f);
		return postLoyalty(Constants.WEBSERVICE_METHOD_POST_PURCHASE, json);
	}

	public GenericLoyaltyResponse PostAppShare(AccountProvider userProvider, String userId,
			ArrayList<String> friendIds, double latitude, double longitude, String message)
			throws JSONException, IOException, WebFaultException, SessionException {
		JSONObject json = loyaltyRequest(userProvider, userId, latitude, longitude);
		// App shares carry no place, only the user, the friends and the message.
		json.put("Friends", jsonArray(friendIds));
		json.put("Msg", orNull(message));
		return postLoyalty(Constants.WEBSERVICE_METHOD_POST_APP_SHARE, json);
	}
}
