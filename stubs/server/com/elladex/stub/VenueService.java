/*
 * TEST CODE. Stands in for the venue web service (EllaDexService.svc/json, Constants.WEBSERVICE_URL)
 * that the app reaches through WebServiceHandler. A small HTTP server (JDK com.sun.net.httpserver and
 * org.json) on 127.0.0.1 that answers every method path the app calls, with the same JSON keys the
 * entities read, and does the work on the seed data in seed.json beside it: sessions, auth tokens,
 * users, a points ledger, the loyalty and redemption rules, guestlist requests. Image URLs of the
 * seed point at it and are answered with one plain placeholder PNG made in code.
 */
package com.elladex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Iterator;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each POST is served as one service method named by the last segment of its path. handle reads
 * the JSON body, call checks the session key and dispatches, and each handler reads and changes
 * the single shared data object while holding the instance lock. A client must first call
 * DeviceHandshake with the seed's AppKey to get a session key, sent as sk on every later call;
 * user methods also need an auth token tk from ValidateUser or AddUser. Points balances are not
 * stored: they are summed from Ledger and Redemptions on each call. Non-POST requests only get
 * images, echo pages or 404.
 */
public class VenueService {

	/** Fault codes of the service (besides those in the shared contract). */
	public static final int FAULT_NOT_LOGGED_IN = 94, FAULT_FB_TOKEN_MISSING = 93, FAULT_USER_NOT_FOUND = 97,
			FAULT_APP_KEY = 98, FAULT_SESSION = 99, FAULT_DUPLICATE_EMAIL = 501, FAULT_GUESTLIST_CLOSED = 1001,
			FAULT_NO_GUESTLIST = 1002, FAULT_GUESTLIST_INCOMPLETE = 1003, FAULT_NO_CONTENT = 3001,
			FAULT_BAD_QUANTITY = 2013, FAULT_NO_VOUCHER = 2014, FAULT_NOT_STARTED = 2015, FAULT_ENDED = 2016,
			FAULT_LIMIT = 2017, FAULT_POINTS = 2018;
	/** Loyalty codes of a loyalty reply (LCode). */
	public static final int L_OK = 0, L_NO_ACTION = 2001, L_DAILY_LIMIT = 2002, L_TOO_FAR = 2003, L_BAD_CODE = 2004;
	/** Loyalty action types and point statuses. */
	public static final int CHECKIN = 1, PHOTO_UPLOAD = 2, APP_SHARE = 3, PURCHASE = 4, VALID = 0, PENDING = 1;

	/**
	 * Built on first use by placeholderPng() and then shared by every instance and request.
	 */
	private static byte[] placeholderPng;

	private final HttpServer server;
	private final String base;
	/**
	 * Holds both the seed and the state built by calls; request handlers touch it only inside
	 * handle's synchronized block, and expireSessions and expireTokens take the same lock.
	 */
	private final JSONObject data;

	/** A request refused with a fault reply. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Sent as Code in the fault body; the HTTP status is chosen separately by sendFault.
		 */
		final int code;

		Fault(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private VenueService() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// getAddress() gives the port actually bound, so base holds the real port; it must be
		// known before loadSeed, which writes it into the seed's URLs.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			data = loadSeed(base);
		} catch (JSONException e) {
			throw new IOException("seed.json: " + e.getMessage(), e);
		}
		// One context on "/" sends every path to handle, which does its own routing.
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1 on a free port, loads a fresh copy of the seed and starts serving. */
	public static VenueService start() {
		try {
			VenueService s = new VenueService();
			// Started only after the constructor has registered the context and loaded the seed,
			// so no request sees a half-built service.
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The base URL the app appends its method paths to (set as system property elladex.webservice.url). */
	public String baseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The live, mutable data: the seed (Venues, Sections, Settings, Events, Galleries, Adverts,
	 * Guestlists, SectionContents, LoyaltyActions, Vouchers, PurchaseCodes, ...) and the state the
	 * calls build (Sessions, Tokens, Users, Ledger, Redemptions, GuestlistRequests, UsedCodes).
	 */
	public JSONObject data() {
		return data;
	}

	/** Forgets every session key issued so far: the next call gets fault 99. */
	public synchronized void expireSessions() {
		try {
			data.put("Sessions", new JSONArray());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets every auth token issued so far: the next user call gets fault 94. */
	public synchronized void expireTokens() {
		try {
			data.put("Tokens", new JSONObject());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Start command: runs the stand-in until the process is stopped. */
	public static void main(String[] args) throws Exception {
		VenueService s = start();
		System.out.println("Venue service stand-in at " + s.baseUrl());
		// The thread waits for itself to end, so it blocks for good while the server's own threads
		// keep answering.
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- seed

	private static JSONObject loadSeed(String base) throws IOException, JSONException {
		InputStream in = VenueService.class.getResourceAsStream("/com/elladex/stub/seed.json");
		if (in == null) {
			throw new IOException("seed resource com/elladex/stub/seed.json not found");
		}
		String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		JSONObject seed = new JSONObject(text.replace("{base}", base));
		convertDates(seed);
		// State keys the seed lacks are added empty, so later getJSONArray calls on them cannot
		// throw.
		String[] state = { "Sessions", "Users", "Ledger", "Redemptions", "GuestlistRequests", "UsedCodes" };
		for (String key : state) {
			if (!seed.has(key)) {
				seed.put(key, new JSONArray());
			}
		}
		// Tokens maps each issued token string to the Id of its user.
		if (!seed.has("Tokens")) {
			seed.put("Tokens", new JSONObject());
		}
		return seed;
	}

	/** ISO instants under the keys Date, Start, End and DoB become "/Date(ms)/". */
	private static void convertDates(Object node) throws JSONException {
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				Object v = o.opt(k);
				// The pattern only checks the leading date form and the trailing Z; a value that
				// passes it but is not a valid instant makes Instant.parse throw, which fails
				// start().
				if (v instanceof String && (k.equals("Date") || k.equals("Start") || k.equals("End") || k.equals("DoB"))
						&& ((String) v).matches("\\d{4}-\\d\\d-\\d\\dT.*Z")) {
					o.put(k, jsonDate(Instant.parse((String) v).toEpochMilli()));
				} else {
					// Nested objects and arrays are walked at any depth; plain values under other
					// keys pass through unchanged.
					convertDates(v);
				}
			}
		} else if (node instanceof JSONArray) {
			JSONArray a = (JSONArray) node;
			for (int i = 0; i < a.length(); i++) {
				convertDates(a.opt(i));
			}
		}
	}

	static String jsonDate(long ms) {
		return "/Date(" + ms + ")/";
	}

	/** Reads "/Date(ms)/" or "/Date(ms+hhmm)/" (the offset does not change the instant); null when absent. */
	static Long millis(JSONObject o, String key) throws JSONException {
		// isNull is true both for a missing key and for JSON null.
		if (o.isNull(key)) {
			return null;
		}
		String s = o.getString(key);
		int a = s.indexOf('('), b = s.indexOf(')');
		String n = s.substring(a + 1, b);
		// The search starts at index 1 so the sign of a negative count is not taken for an offset:
		// "/Date(1500-0500)/" gives n "1500-0500", a sign at 4 and 1500, while "/Date(-2000)/"
		// finds no sign and gives -2000.
		int sign = Math.max(n.indexOf('+', 1), n.indexOf('-', 1));
		return Long.parseLong(sign > 0 ? n.substring(0, sign) : n);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				// The body is read before the lock is taken, so a slow client does not hold up
				// other calls.
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
				Object reply;
				try {
					// An empty body counts as an empty object; a malformed one throws
					// JSONException and is answered as fault 400.
					JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
					synchronized (this) {
						// The method is the last path segment with its slash, so
						// ".../json/GetVenues" becomes "/GetVenues"; the lock makes each call read
						// and change data alone.
						reply = call(path.substring(path.lastIndexOf('/')), req);
					}
				} catch (Fault f) {
					sendFault(ex, f.code, f.getMessage());
					return;
				} catch (JSONException e) {
					sendFault(ex, 400, "Bad request: " + e.getMessage());
					return;
				}
				send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", placeholderPng());
			} else if (path.startsWith("/web/") || path.startsWith("/files/")) {
				String q = ex.getRequestURI().getRawQuery();
				// The path and raw query are echoed as a page, with each '<' in the query written
				// as &lt;.
				String html = "<html><body><h1>" + path + "</h1><p>" + (q == null ? "" : q.replace("<", "&lt;")) + "</p></body></html>";
				send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendFault(ex, 500, String.valueOf(e));
		}
	}

	private static void sendFault(HttpExchange ex, int code, String message) throws IOException {
		// JSONObject.quote escapes the message into a JSON string literal.
		String body = "{\"Code\":" + code + ",\"Message\":" + JSONObject.quote(message) + "}";
		// Only code 500 gives HTTP 500; every other code, such as 404 for an unknown method or
		// 2018 for missing points, is sent with HTTP 400.
		send(ex, code == 500 ? 500 : 400, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		// For HEAD, -1 tells the server that no body follows; otherwise the length becomes
		// Content-Length.
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (!head) {
			out.write(body);
		}
		// Closing the response stream completes the exchange, including for HEAD.
		out.close();
	}

	/** One plain 64x64 PNG of a solid colour, made once. */
	static synchronized byte[] placeholderPng() throws IOException {
		if (placeholderPng == null) {
			// Set before any AWT class is used, so the image can be drawn without a display.
			System.setProperty("java.awt.headless", "true");
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x8E, 0x24, 0xAA));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			placeholderPng = out.toByteArray();
		}
		return placeholderPng;
	}

	// ---------------------------------------------------------------- methods

	private Object call(String method, JSONObject req) throws Fault, JSONException {
		// DeviceHandshake is the only method that works without a session key.
		if (method.equals("/DeviceHandshake")) {
			return handshake(req);
		}
		// A missing sk or one not issued by a handshake since the last expireSessions gives fault
		// 99.
		if (!contains(data.getJSONArray("Sessions"), req.optString("sk", ""))) {
			throw new Fault(FAULT_SESSION, "Unknown session key");
		}
		switch (method) {
		case "/GetMetadata":
			return new JSONObject().put("Sections", sections(req)).put("Settings", data.getJSONArray("Settings"));
		case "/GetSections":
			return sections(req);
		case "/GetVenues":
			return data.getJSONArray("Venues");
		case "/GetLoyaltyActions":
			// Only the listed keys go out, so rule fields such as DailyLimit, MaxDist,
			// FriendPoints and Moderate stay on the server.
			return pickAll(data.getJSONArray("LoyaltyActions"), "Id", "Type", "Points", "PText");
		case "/ValidateUser":
			return validateUser(req);
		case "/AddUser":
			return addUser(req);
		case "/GetUser":
			return userJson(user(req));
		case "/UpdateUser":
			return updateUser(req);
		case "/GetEvents":
			return data.getJSONArray("Events");
		case "/GetGalleries":
			return galleries();
		case "/GetPhotosByGalleryId": {
			// A missing GId reads as 0 through optInt; when no gallery has that Id the reply is an
			// empty array, not a fault.
			JSONObject g = byId(data.getJSONArray("Galleries"), req.optInt("GId"));
			return g == null ? new JSONArray() : g.getJSONArray("Photos");
		}
		case "/GetAdvertisements":
			return data.getJSONArray("Adverts");
		case "/GetGuestlists":
			return pickAll(data.getJSONArray("Guestlists"), "Id", "Name", "Cond");
		case "/GetSectionContentBySectionId": {
			// SectionContents is keyed by the section Id as a string, so SId 7 looks up "7".
			String text = data.getJSONObject("SectionContents").optString(String.valueOf(req.optInt("SId")), null);
			if (text == null) {
				throw new Fault(FAULT_NO_CONTENT, "No content for this section");
			}
			return new JSONObject().put("Text", text);
		}
		case "/AddGuestlistRequest":
			return guestlistRequest(req);
		case "/GetLoyaltyVouchers":
			return pickAll(data.getJSONArray("Vouchers"), "Id", "Title", "Desc", "Code", "Cat", "Points", "Start", "End", "TFs");
		case "/GetLoyaltyUserPoints": {
			JSONObject u = user(req);
			int earned = earned(u), redeemed = redeemed(u);
			// Balance is computed here on every call, from valid ledger points minus all
			// redemptions.
			return new JSONObject().put("Earned", earned).put("Redeemed", redeemed).put("Balance", earned - redeemed);
		}
		case "/AddLoyaltyUserRedemption":
			return redeem(req);
		case "/AddCheckin":
			return loyalty(req, CHECKIN);
		case "/AddPhoto":
			return loyalty(req, PHOTO_UPLOAD);
		case "/AddAppShare":
			return loyalty(req, APP_SHARE);
		case "/AddPurchase":
			return loyalty(req, PURCHASE);
		default:
			throw new Fault(404, "No such method: " + method);
		}
	}

	private JSONObject handshake(JSONObject req) throws Fault, JSONException {
		if (!data.getString("AppKey").equals(req.optString("AppKey"))) {
			throw new Fault(FAULT_APP_KEY, "Unknown app key");
		}
		// Each handshake adds a new key, and earlier keys stay valid.
		String sk = UUID.randomUUID().toString();
		data.getJSONArray("Sessions").put(sk);
		return new JSONObject().put("SK", sk);
	}

	/** Sections of the seed; those marked Mbr only with a valid token. */
	private JSONArray sections(JSONObject req) throws JSONException {
		// Here a missing or unknown token is not a fault; it only hides the member sections.
		boolean member = userOrNull(req) != null;
		JSONArray out = new JSONArray();
		JSONArray all = data.getJSONArray("Sections");
		for (int i = 0; i < all.length(); i++) {
			JSONObject s = all.getJSONObject(i);
			if (member || !s.optBoolean("Mbr")) {
				// The Mbr flag itself is not sent.
				out.put(pick(s, "Id", "PId", "Type", "Ord", "Title", "Subtitle", "IIco", "Grp", "ShowNavBar", "ShowAd", "Atts", "Form"));
			}
		}
		return out;
	}

	private JSONArray galleries() throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = data.getJSONArray("Galleries");
		for (int i = 0; i < all.length(); i++) {
			JSONObject g = all.getJSONObject(i);
			// Count is worked out from the Photos array, which is itself left out of the list.
			out.put(pick(g, "Id", "Title", "Date", "Thumb").put("Count", g.getJSONArray("Photos").length()));
		}
		return out;
	}

	// ---- users and tokens

	private JSONObject userOrNull(JSONObject req) throws JSONException {
		String tk = req.optString("tk", "");
		if (tk.isEmpty() || !data.getJSONObject("Tokens").has(tk)) {
			return null;
		}
		// The token maps to a user Id; byId gives null when no user has that Id.
		return byId(data.getJSONArray("Users"), data.getJSONObject("Tokens").getInt(tk));
	}

	private JSONObject user(JSONObject req) throws Fault, JSONException {
		JSONObject u = userOrNull(req);
		if (u == null) {
			throw new Fault(FAULT_NOT_LOGGED_IN, "Unknown auth token");
		}
		return u;
	}

	private String issueToken(JSONObject user) throws JSONException {
		// The dashes are removed, leaving 32 hex characters.
		String tk = UUID.randomUUID().toString().replace("-", "");
		data.getJSONObject("Tokens").put(tk, user.getInt("Id"));
		return tk;
	}

	private JSONObject userByFacebookId(String fbId) throws JSONException {
		JSONArray users = data.getJSONArray("Users");
		for (int i = 0; i < users.length(); i++) {
			// Users without FBId read as "", which the callers never pass, since they refuse an
			// empty id.
			if (fbId.equals(users.getJSONObject(i).optString("FBId"))) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private void checkEmailFree(String email, int ownId) throws Fault, JSONException {
		if (email == null || email.isEmpty()) {
			return;
		}
		JSONArray users = data.getJSONArray("Users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			// The comparison ignores case and skips ownId; a new account passes -1, so every
			// existing user is compared.
			if (u.getInt("Id") != ownId && email.equalsIgnoreCase(u.optString("Email"))) {
				throw new Fault(FAULT_DUPLICATE_EMAIL, "The email address is used by another account");
			}
		}
	}

	private JSONObject validateUser(JSONObject req) throws Fault, JSONException {
		String fbId = req.optString("FBId", "");
		// FBTk is only required to be non-empty; it is not compared with anything.
		if (fbId.isEmpty() || req.optString("FBTk", "").isEmpty()) {
			throw new Fault(FAULT_FB_TOKEN_MISSING, "Facebook id or access token missing");
		}
		JSONObject u = userByFacebookId(fbId);
		if (u == null) {
			throw new Fault(FAULT_USER_NOT_FOUND, "No account for this Facebook user");
		}
		// Each sign-in issues a new token, and earlier tokens stay valid.
		return new JSONObject().put("Tk", issueToken(u));
	}

	private JSONObject addUser(JSONObject req) throws Fault, JSONException {
		String fbId = req.optString("FBId", "");
		if (fbId.isEmpty() || req.optString("FBTk", "").isEmpty()) {
			throw new Fault(FAULT_FB_TOKEN_MISSING, "Facebook id or access token missing");
		}
		JSONObject u = userByFacebookId(fbId);
		// An existing Facebook user only gets a new token: the request's profile fields are
		// ignored and no bonus is added.
		if (u == null) {
			// An address another account holds is left out (it stays with its holder): the app's
			// profile sync then sends it with UpdateUser, which refuses it with 501.
			String email = str(req, "Email");
			try {
				checkEmailFree(email, -1);
			} catch (Fault f) {
				email = "";
			}
			JSONArray users = data.getJSONArray("Users");
			// The new Id is one more than the highest Id in Users; Ph always starts empty.
			u = new JSONObject().put("Id", nextId(users)).put("FBId", fbId).put("Email", email)
					.put("FName", str(req, "FName")).put("LName", str(req, "LName"))
					.put("DoB", req.isNull("DoB") ? JSONObject.NULL : req.get("DoB")).put("Ph", "")
					.put("Gen", req.optInt("Gen")).put("MrkConsent", req.optInt("MrkConsent"));
			users.put(u);
			// The sign-up bonus is a valid ledger entry with ActionId 0 and Type 0, so it counts
			// toward earned points and never toward a daily limit.
			int bonus = data.optInt("NewUserPoints");
			if (bonus > 0) {
				JSONArray ledger = data.getJSONArray("Ledger");
				ledger.put(new JSONObject().put("Id", nextId(ledger)).put("UserId", u.getInt("Id")).put("ActionId", 0)
						.put("Type", 0).put("Points", bonus).put("Status", VALID).put("Time", System.currentTimeMillis()));
			}
		}
		return new JSONObject().put("Tk", issueToken(u));
	}

	private static JSONObject userJson(JSONObject u) throws JSONException {
		// FBId is not part of the reply.
		return pick(u, "Id", "Email", "FName", "LName", "DoB", "Ph", "Gen", "MrkConsent");
	}

	private JSONObject updateUser(JSONObject req) throws Fault, JSONException {
		JSONObject u = user(req);
		String email = str(req, "Email");
		// Fault 501 is thrown before any field changes, so a refused update leaves the user as it
		// was.
		checkEmailFree(email, u.getInt("Id"));
		// Every field is overwritten: a key the request leaves out becomes "", 0 or null rather
		// than keeping its old value.
		u.put("Email", email).put("FName", str(req, "FName")).put("LName", str(req, "LName"))
				.put("DoB", req.isNull("DoB") ? JSONObject.NULL : req.get("DoB")).put("Ph", str(req, "Ph"))
				.put("Gen", req.optInt("Gen")).put("MrkConsent", req.optInt("MrkConsent"));
		return new JSONObject().put("Result", true).put("Id", u.getInt("Id"));
	}

	// ---- guestlists

	private JSONObject guestlistRequest(JSONObject req) throws Fault, JSONException {
		// A missing GLId reads as 0 and, unless a guestlist has Id 0, ends in fault 1002.
		JSONObject gl = byId(data.getJSONArray("Guestlists"), req.optInt("GLId"));
		if (gl == null) {
			throw new Fault(FAULT_NO_GUESTLIST, "No such guestlist");
		}
		if (!gl.optBoolean("Open")) {
			throw new Fault(FAULT_GUESTLIST_CLOSED, "The guestlist is closed");
		}
		// A missing People reads as 0 and fails the check.
		if (str(req, "FName").isEmpty() || str(req, "LName").isEmpty() || req.optInt("People") < 1) {
			throw new Fault(FAULT_GUESTLIST_INCOMPLETE, "Name and number of people are required");
		}
		JSONArray requests = data.getJSONArray("GuestlistRequests");
		// Only the listed keys are kept, missing ones as null; the Id is added afterwards.
		JSONObject r = pick(req, "GLId", "FName", "LName", "DoB", "Gen", "Email", "Ph", "People", "Comments");
		r.put("Id", nextId(requests));
		requests.put(r);
		return new JSONObject().put("Result", true).put("Id", r.getInt("Id"));
	}

	// ---- points ledger and loyalty rules

	private boolean isOwn(JSONObject entry, JSONObject user) throws JSONException {
		// An entry belongs to the user by UserId or by FBId; credits given to a friend's Facebook
		// id count once an account has that FBId, and a user without FBId matches by UserId only.
		return entry.optInt("UserId", -1) == user.getInt("Id")
				|| (entry.has("FBId") && entry.getString("FBId").equals(user.optString("FBId", null)));
	}

	private int earned(JSONObject user) throws JSONException {
		int sum = 0;
		JSONArray ledger = data.getJSONArray("Ledger");
		for (int i = 0; i < ledger.length(); i++) {
			JSONObject e = ledger.getJSONObject(i);
			// PENDING points, such as moderated photos, do not count until their status becomes
			// VALID.
			if (isOwn(e, user) && e.optInt("Status") == VALID) {
				sum += e.getInt("Points");
			}
		}
		return sum;
	}

	/**
	 * Every redemption counts, whatever its Status.
	 */
	private int redeemed(JSONObject user) throws JSONException {
		int sum = 0;
		JSONArray rs = data.getJSONArray("Redemptions");
		for (int i = 0; i < rs.length(); i++) {
			JSONObject r = rs.getJSONObject(i);
			if (r.getInt("UserId") == user.getInt("Id")) {
				sum += r.getInt("Points");
			}
		}
		return sum;
	}

	private JSONObject redeem(JSONObject req) throws Fault, JSONException {
		JSONObject u = user(req);
		JSONObject v = byId(data.getJSONArray("Vouchers"), req.optInt("LVId"));
		if (v == null) {
			throw new Fault(FAULT_NO_VOUCHER, "No such voucher");
		}
		int qty = req.optInt("Qty");
		if (qty < 1) {
			throw new Fault(FAULT_BAD_QUANTITY, "Quantity must be at least 1");
		}
		long now = System.currentTimeMillis();
		// A missing or null Start or End leaves that side of the window open.
		Long start = millis(v, "Start"), end = millis(v, "End");
		if (start != null && now < start) {
			throw new Fault(FAULT_NOT_STARTED, "The voucher is not available yet");
		}
		if (end != null && now > end) {
			throw new Fault(FAULT_ENDED, "The voucher has ended");
		}
		JSONArray rs = data.getJSONArray("Redemptions");
		// Limit caps the total Qty one user takes of this voucher: with limit 3 and 2 already
		// taken, asking for 2 gives 4 > 3 and fault 2017.
		int limit = v.optInt("Limit");
		if (limit > 0) {
			int had = 0;
			for (int i = 0; i < rs.length(); i++) {
				JSONObject r = rs.getJSONObject(i);
				if (r.getInt("UserId") == u.getInt("Id") && r.getInt("LVId") == v.getInt("Id")) {
					had += r.getInt("Qty");
				}
			}
			if (had + qty > limit) {
				throw new Fault(FAULT_LIMIT, "The voucher's limit per user is reached");
			}
		}
		// The cost scales with the quantity: a 50-point voucher taken 3 times needs a balance of
		// at least 150.
		int points = v.getInt("Points") * qty;
		if (points > earned(u) - redeemed(u)) {
			throw new Fault(FAULT_POINTS, "Not enough points");
		}
		int id = nextId(rs);
		// The code is derived from the Id: redemption 4 gives 100000 + 28, so "ELX-100028".
		JSONObject r = new JSONObject().put("Id", id).put("LVId", v.getInt("Id")).put("Status", 1).put("Qty", qty)
				.put("Date", jsonDate(now)).put("Points", points).put("Code", String.format("ELX-%06d", 100000 + id * 7))
				.put("UserId", u.getInt("Id"));
		rs.put(r);
		return pick(r, "Id", "LVId", "Status", "Qty", "Date", "Points", "Code");
	}

	/**
	 * Check-in, photo, app share and purchase: the action of that type earns its points (LCode 0,
	 * one message with To null, and one per friend when the action has FriendPoints); no action:
	 * 2001; DailyLimit reached today (UTC): 2002; further than MaxDist metres from the venue: 2003;
	 * a purchase code not in PurchaseCodes or already used: 2004. Purchase points are
	 * floor(value x the action's Points); a photo of an action with Moderate earns PENDING points.
	 */
	private JSONObject loyalty(JSONObject req, int type) throws Fault, JSONException {
		JSONObject u = user(req);
		JSONObject action = null;
		JSONArray actions = data.getJSONArray("LoyaltyActions");
		// The first action of the requested type is used; later ones of the same type are never
		// reached.
		for (int i = 0; i < actions.length() && action == null; i++) {
			if (actions.getJSONObject(i).getInt("Type") == type) {
				action = actions.getJSONObject(i);
			}
		}
		if (action == null) {
			return loyaltyReply(L_NO_ACTION, 0, new JSONArray());
		}
		JSONArray ledger = data.getJSONArray("Ledger");
		long now = System.currentTimeMillis();
		int limit = action.optInt("DailyLimit");
		if (limit > 0) {
			// The day is the UTC calendar day, so the count starts again at UTC midnight, not at
			// local midnight.
			LocalDate today = LocalDate.now(ZoneOffset.UTC);
			int count = 0;
			for (int i = 0; i < ledger.length(); i++) {
				JSONObject e = ledger.getJSONObject(i);
				// Only entries keyed by UserId count, so credits this user received as a friend do
				// not use up their own limit.
				if (e.optInt("UserId", -1) == u.getInt("Id") && e.getInt("ActionId") == action.getInt("Id")
						&& Instant.ofEpochMilli(e.getLong("Time")).atZone(ZoneOffset.UTC).toLocalDate().equals(today)) {
					count++;
				}
			}
			if (count >= limit) {
				return loyaltyReply(L_DAILY_LIMIT, 0, new JSONArray());
			}
		}
		double maxDist = action.optDouble("MaxDist", 0);
		if (maxDist > 0) {
			// The distance is always measured to the first venue in the list.
			JSONObject venue = data.getJSONArray("Venues").getJSONObject(0);
			// A request without Lat or Lng is measured from 0,0.
			double d = distance(req.optDouble("Lat", 0), req.optDouble("Lng", 0), venue.getDouble("Lat"), venue.getDouble("Lng"));
			if (d > maxDist) {
				return loyaltyReply(L_TOO_FAR, 0, new JSONArray());
			}
		}
		int points = action.getInt("Points");
		if (type == PURCHASE) {
			String code = str(req, "Code");
			if (!contains(data.getJSONArray("PurchaseCodes"), code) || contains(data.getJSONArray("UsedCodes"), code)) {
				return loyaltyReply(L_BAD_CODE, 0, new JSONArray());
			}
			// The code is marked used before its points are worked out, so even a Value of 0 uses
			// it up.
			data.getJSONArray("UsedCodes").put(code);
			// For example, Value 3.7 with an action worth 2 points gives floor(7.4) = 7 points,
			// and Value 12.5 gives 25.
			points = (int) Math.floor(req.optDouble("Value", 0) * action.getInt("Points"));
		}
		int status = type == PHOTO_UPLOAD && action.optBoolean("Moderate") ? PENDING : VALID;
		// The Id is taken before this entry is added; each friend entry then calls nextId again,
		// after it.
		int id = nextId(ledger);
		JSONObject own = new JSONObject().put("Id", id).put("UserId", u.getInt("Id")).put("ActionId", action.getInt("Id"))
				.put("Type", type).put("Points", points).put("Status", status).put("Time", now);
		if (type == PURCHASE) {
			own.put("Value", req.optDouble("Value", 0)).put("Code", str(req, "Code")).put("Fields", req.optJSONArray("Fields"));
		}
		ledger.put(own);
		// The first message is always the caller's own, marked by To null.
		JSONArray msgs = new JSONArray().put(new JSONObject().put("To", JSONObject.NULL).put("Points", points).put("Status", status));
		int friendPoints = action.optInt("FriendPoints");
		JSONArray friends = req.optJSONArray("Friends");
		if (friendPoints > 0 && friends != null) {
			for (int i = 0; i < friends.length(); i++) {
				String fid = friends.optString(i);
				// A message is added for every friend listed, but a ledger entry only for an id
				// that is neither empty nor "0".
				msgs.put(new JSONObject().put("To", fid).put("Points", friendPoints).put("Status", VALID));
				if (!fid.isEmpty() && !fid.equals("0")) {
					ledger.put(new JSONObject().put("Id", nextId(ledger)).put("FBId", fid).put("ActionId", action.getInt("Id"))
							.put("Type", type).put("Points", friendPoints).put("Status", VALID).put("Time", now));
				}
			}
		}
		// The reply's Id is that of the caller's own ledger entry.
		return loyaltyReply(L_OK, id, msgs);
	}

	private static JSONObject loyaltyReply(int code, int id, JSONArray msgs) throws JSONException {
		// Result is true only for LCode 0.
		return new JSONObject().put("Result", code == L_OK).put("Id", id).put("LCode", code).put("LMsgs", msgs);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		// Haversine formula on a sphere of radius 6371000 m: 0.001 degrees of latitude gives about
		// 111 m.
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- JSON helpers

	private static String str(JSONObject o, String key) {
		// A missing key or JSON null gives ""; a non-string value comes back as its text.
		return o.isNull(key) ? "" : o.optString(key, "");
	}

	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			// optString turns non-string items into their text, so a numeric 5 matches "5".
			if (a.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject byId(JSONArray a, int id) throws JSONException {
		for (int i = 0; i < a.length(); i++) {
			// An entry without Id reads as 0; the first match wins.
			if (a.getJSONObject(i).optInt("Id") == id) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	private static int nextId(JSONArray a) throws JSONException {
		int max = 0;
		for (int i = 0; i < a.length(); i++) {
			max = Math.max(max, a.getJSONObject(i).optInt("Id"));
		}
		// One more than the highest Id, so Ids 1, 2 and 5 give 6, and an empty array gives 1.
		return max + 1;
	}

	/** A copy holding only the given keys (missing ones as null). */
	private static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			// A missing key is written as JSON null, so every listed key still appears in the
			// reply.
			out.put(k, o.has(k) ? o.get(k) : JSONObject.NULL);
		}
		return out;
	}

	private static JSONArray pickAll(JSONArray a, String... keys) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			out.put(pick(a.getJSONObject(i), keys));
		}
		return out;
	}
}
