// A replacement of the app's dating server, for running and testing the app here: it serves every
// /app/ path the app calls on 127.0.0.1, keeps its state in memory and reads its few data files
// (locations, gifts, price list, point products, config) from stubs/data (property meet.server.data).
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplacementServer {

	// error codes as model/ErrorCode names them
	static final int NO_SESSION = 2, WRONG_PARAMS = 3, EMPTY_LOGIN_DATA = 7, CANT_LOGIN_WITH_FB = 11,
			SERVICE_NOT_PAID = 50, AUTH_NO_LOGIN = 100, AUTH_PASSWORD_FAIL = 101, REG_NO_LOGIN = 120,
			REG_NO_PASSWORD = 121, REG_NO_NAME = 122, REG_NO_GENDER = 123, REG_EMPTY_FIELD = 128,
			REG_LOGIN_EXISTS = 130, REG_LOGIN_FORMAT = 132, USER_NOT_FOUND = 200, PROFILE_EMPTY_NAME = 202,
			CANT_SEND_MESSAGE = 250, CANT_SEND_WINK = 251, CANT_SEND_COMMENT = 252, CAPTCHA_NEED = 301, UNDER_MAINTENANCE = 150,
			UPLOAD_NO_FILE = 302, PAYMENT_NO_MONEY = 451, ACTION_NO_PERMISSION = 500;

	/**
	 * Carries an API error code out of rest or upload to handle, which answers it with HTTP 200
	 * and the code in the body. extra may hold more fields, such as captchaUrl, and error() merges
	 * those fields into it.
	 */
	static final class ApiError extends Exception {
		final int code;
		final JSONObject extra;

		ApiError(int code, String message, JSONObject extra) {
			super(message);
			this.code = code;
			this.extra = extra;
		}
	}

	/**
	 * Both lastActivity and restTime are epoch milliseconds. Poll and REST calls both move
	 * lastActivity, which feeds online(). Only login and REST calls move restTime, which decides
	 * when poll answers timeOut.
	 */
	static final class User {
		long id, regTime, lastActivity, restTime, statusDate, notesRead, buzzSeen; // restTime: last login or REST call
		String login, password, name, birthday, uid, interestedIn = "both", aboutMe = "", statusText;
		String location = "<N/A>";
		int gender, height, ethnicity, points;
		/**
		 * NaN means the user has no location yet, and distance() then gives 0.
		 */
		double lat = Double.NaN, lon = Double.NaN;
		final List<Long> photos = new ArrayList<>();               // image ids, the first is the main one
		final Map<Long, Long> favourites = new LinkedHashMap<>();  // userId -> time added
		final Set<Long> blacklist = new HashSet<>();
		final Map<Long, long[]> guests = new HashMap<>();          // guestId -> {last visit, count}
		final Map<String, long[]> services = new HashMap<>();      // service name -> {start, end}
		final Map<Long, Long> hiddenBefore = new HashMap<>();      // contactId -> chat deleted at
		final List<Note> notes = new ArrayList<>();
		final List<String> events = new ArrayList<>();             // poll events waiting, as XML
	}

	static final class Img {
		long id, owner, time;
		byte[] bytes;
		String type;
		final List<long[]> comments = new ArrayList<>();           // {id, author, time}
		/**
		 * Keyed by the comment id, which is element 0 of a comments entry.
		 */
		final Map<Long, String> commentText = new HashMap<>();
	}

	/**
	 * A fileId of 0 means the message has no attachment. The read flag matters only to the
	 * recipient, m.to.
	 */
	static final class Msg {
		long id, from, to, time, fileId;
		String type, text;
		boolean read;
	}

	/** A notification: systemMessage, infoMessage, purchasePoints, userFavMe, userWatchMe or sentGift. */
	static final class Note {
		/**
		 * Which fields are used depends on the type: userId for userFavMe and userWatchMe, sentId
		 * for sentGift, and points (the change, not the balance) for purchasePoints.
		 */
		String type, message;
		long time, userId, sentId;
		int points;
	}

	/**
	 * imageId is set only for buzzAddPhoto, sentId only for buzzSentGift, and status only for
	 * buzzChangeStatus. The others stay 0 or null.
	 */
	static final class Buzz {
		String type, status;
		long userId, time, imageId, sentId;
	}

	static final class SentGift {
		long id, giftId, from, to, time;
	}

	/**
	 * uid is the device key the captcha was issued for, and solving the captcha lets that key
	 * register once more.
	 */
	static final class Captcha {
		String id, code, uid;
	}

	private final HttpServer http;
	private final String dataDir;
	/**
	 * The longest time one poll waits for an event, in milliseconds. The meet.server.pollMillis
	 * system property can override it.
	 */
	private final long pollMillis = Long.getLong("meet.server.pollMillis", 2000);
	private final Random random = new Random();
	private final JSONObject config, prices, products, locations, gifts;

	/**
	 * One counter gives ids to users, images, messages, comments, sent gifts, captchas and
	 * prompts. Because of the pre-increment in id(), the first id handed out is 1001.
	 */
	private long nextId = 1000;
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, User> byLogin = new HashMap<>();
	/**
	 * A session waiting for a captcha maps to 0. No user has id 0, so me() answers NO_SESSION for
	 * such a session.
	 */
	private final Map<String, Long> sessions = new HashMap<>();         // sid -> userId (0 before login)
	private final Map<String, String> sessionCaptcha = new HashMap<>(); // sid -> captcha id
	private final Map<String, Captcha> captchas = new HashMap<>();
	/**
	 * The key is whatever login() reads as uid, the client's clientLocale. A body without client
	 * counts under "".
	 */
	private final Map<String, Integer> registrations = new HashMap<>(); // device uid -> count
	private final Set<String> captchaSolved = new HashSet<>();          // uids allowed one more registration
	private final List<Msg> messages = new ArrayList<>();
	private final Map<Long, Img> images = new HashMap<>();
	private final List<Buzz> buzz = new ArrayList<>();
	private final List<SentGift> sentGifts = new ArrayList<>();
	private final Map<String, Long> prompts = new HashMap<>();          // dialog/popup id -> userId
	private final Set<String> confirmed = new HashSet<>();
	/** What the server was told and keeps only as a record: analytics, referrers, error reports, orders ... */
	public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<>());
	private final Set<String> thrown = new HashSet<>();                 // sessions ended by throwUser, told on their poll
	private boolean maintenance, stopping;

	/**
	 * All five data files are read before the port is bound. A missing or malformed file stops
	 * construction with IllegalStateException. Headless mode lets Pictures draw with AWT where no
	 * display exists.
	 */
	private ReplacementServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		dataDir = System.getProperty("meet.server.data", "stubs/data");
		config = readData("config.json");
		prices = readData("prices.json");
		products = readData("products.json");
		locations = readData("locations.json");
		gifts = readData("gifts.json");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		// A cached pool gives each exchange its own thread. A poll waiting in wait() holds a
		// thread but not the monitor, so other calls still run. The threads are daemon threads.
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/**
	 * Port 0 makes the system pick a free port, which port() then reports. A bind failure is
	 * thrown as IllegalStateException.
	 */
	public static ReplacementServer start(int port) {
		try {
			return new ReplacementServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Wakes the polls that wait, then lets the exchanges under way finish (up to a second) before their connections close. */
	public void stop() {
		// stopping is set under the monitor and notifyAll is called there, so a waiting poll
		// leaves its loop and answers before http.stop closes connections.
		synchronized (this) {
			stopping = true;
			notifyAll();
		}
		http.stop(1);
	}

	public static void main(String[] args) {
		// Without an argument the server listens on 8765.
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Replacement server at http://127.0.0.1:" + server.port());
	}

	// ---- test hooks

	/** The only way to give a user points; the app is told through a purchasePoints event. */
	public synchronized void setPoints(String login, int points) {
		// The login must belong to a registered user, and it is matched in lower case.
		User u = byLogin.get(login.toLowerCase());
		if (u == null) throw new IllegalArgumentException("no user " + login);
		int old = u.points;
		u.points = points;
		Note n = note(u, "purchasePoints", "Your balance is now " + points + " points");
		// The event carries the change, not the new balance. For example, going from 30 to 100
		// points gives points="70".
		n.points = points - old;
		push(u, noteXml(n, u));
	}

	/** The code drawn in a captcha image; takes the captcha id or its whole URL. */
	public synchronized String captchaCode(String captchaIdOrUrl) {
		String id = captchaIdOrUrl.replaceAll("^.*/", "").replace(".png", "");
		Captcha c = captchas.get(id);
		return c == null ? null : c.code;
	}

	/** While on, every REST call answers UNDER_MAINTENANCE and the poll serverUnderMaintenance. */
	public synchronized void setMaintenance(boolean on) {
		maintenance = on;
		// Wakes waiting polls so they answer serverUnderMaintenance at once instead of at the end
		// of their wait.
		notifyAll();
	}

	/** Throws the user out: the next poll answers throwUser and the user's sessions end. */
	public synchronized void throwUser(String login) {
		// The login must name a registered user.
		User u = byLogin.get(login.toLowerCase());
		// The user's session ids are marked before they are removed, so their next poll can answer
		// throwUser rather than noSession.
		for (Map.Entry<String, Long> e : sessions.entrySet()) if (e.getValue() == u.id) thrown.add(e.getKey());
		sessions.values().removeIf(id -> id == u.id);
		notifyAll();
	}

	public synchronized int points(String login) {
		// The login must name a registered user, and it is matched in lower case.
		return byLogin.get(login.toLowerCase()).points;
	}

	// ---- HTTP

	private JSONObject readData(String file) {
		try {
			// The whole file is read as UTF-8 and must hold a single JSON object.
			return new JSONObject(new String(Files.readAllBytes(new File(dataDir, file).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + new File(dataDir, file).getAbsolutePath(), e);
		}
	}

	/** One request: the path, its params (query and form body), its body and its session. */
	final class Req {
		final HttpExchange ex;
		final String path;
		final Map<String, String> params = new HashMap<>();
		final byte[] body;
		String sid, newSid;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			path = ex.getRequestURI().getPath();
			body = ex.getRequestBody().readAllBytes();
			// The query is parsed before the form body, and both go into the same map, so a body
			// field replaces a query field of the same name.
			parseForm(ex.getRequestURI().getRawQuery());
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
			// Cookie headers are split on ';' and ','. If several sid cookies come, the last one
			// wins.
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
				for (String c : h.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("sid")) sid = kv[1];
				}
			}
		}

		/**
		 * Example: "a=1&b" gives a="1" and b="". The values are URL-decoded as UTF-8.
		 */
		private void parseForm(String s) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				String[] a = kv.split("=", 2);
				params.put(URLDecoder.decode(a[0], StandardCharsets.UTF_8), a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
			}
		}

		/**
		 * A missing parameter reads as "", never null, so callers can call trim and equals on it
		 * directly.
		 */
		String param(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/**
		 * Answers WRONG_PARAMS both when the parameter is absent and when it is not a whole number
		 * after trimming.
		 */
		long longParam(String name) throws ApiError {
			try {
				return Long.parseLong(param(name).trim());
			} catch (NumberFormatException e) {
				throw new ApiError(WRONG_PARAMS, "Parameter " + name + " is missing or not a number", null);
			}
		}

		/**
		 * A missing or non-numeric value gives def, never an error.
		 */
		int intParam(String name, int def) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * An unknown sid and a captcha session mapped to 0 both end in NO_SESSION. Each
		 * authenticated call moves restTime, which keeps poll from answering timeOut.
		 */
		User me() throws ApiError {
			Long id = sid == null ? null : sessions.get(sid);
			User u = id == null ? null : users.get(id);
			if (u == null) throw new ApiError(NO_SESSION, "Your session has ended, please log in", null);
			u.lastActivity = u.restTime = now();
			return u;
		}

		/** Starts a new session (a login, a registration, or a registration waiting for a captcha). */
		String newSession(long userId) {
			newSid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(newSid, userId);
			sid = newSid;
			return newSid;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) // the server closes these
			ex.getResponseHeaders().set("Connection", "close");
		try {
			Req r = new Req(ex);
			String path = r.path;
			if (path.startsWith("/img/") || path.startsWith("/captcha/")) {
				sendImage(r);
			} else if (path.equals("/app/poll")) {
				send(r, 200, "application/xml", poll(r).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/app/analytics/")) {
				synchronized (this) {
					log.add(path.substring(5) + " " + r.params);
				}
				send(r, 200, "application/json", ok().toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/app/upload/attached") || path.startsWith("/app/rest/")) {
				// These two calls answer XML, so their errors are written as XML too.
				boolean xml = path.endsWith("/notifications/getList") || path.endsWith("/flirtbuzz/getList");
				String out;
				try {
					synchronized (this) {
						Object o = path.startsWith("/app/upload/") ? upload(r) : rest(path.substring(10), r);
						out = o.toString();
					}
				} catch (ApiError e) {
					out = xml ? "<response status=\"error\"><code>" + e.code + "</code><message>" + esc(e.getMessage())
							+ "</message></response>" : error(e).toString();
				}
				send(r, 200, xml ? "application/xml" : "application/json", out.getBytes(StandardCharsets.UTF_8));
			} else {
				send(r, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	/**
	 * A body of length 0 is sent as -1, which HttpExchange takes as "no body". A length of 0 would
	 * mean chunked.
	 */
	private void send(Req r, int status, String type, byte[] body) throws IOException {
		Headers h = r.ex.getResponseHeaders();
		h.set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=UTF-8"));
		if (r.newSid != null) h.add("Set-Cookie", "sid=" + r.newSid + "; Path=/");
		r.ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = r.ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Unknown ids and names that are not numbers both end in 404. The parse error is caught below,
	 * inside the monitor.
	 */
	private void sendImage(Req r) throws IOException {
		byte[] b = null;
		String type = "image/png";
		String name = r.path.replaceAll("^.*/", "").replace(".png", "");
		synchronized (this) {
			try {
				if (r.path.startsWith("/captcha/")) {
					Captcha c = captchas.get(name);
					// Seeding with the code's hash draws the same picture for the same code each
					// time. A new code after a wrong answer gives a different picture.
					if (c != null) b = Pictures.captcha(c.code, c.code.hashCode());
				} else if (r.path.startsWith("/img/avatar/")) {
					User u = users.get(Long.parseLong(name.replace("_big", "")));
					// "_big" gives 96 pixels, otherwise 48. The colour depends on whether gender
					// is 1.
					if (u != null) b = Pictures.square(name.endsWith("_big") ? 96 : 48, u.gender == 1 ? new Color(0x3F6FB5) : new Color(0xC2457A));
				} else if (r.path.startsWith("/img/gift/")) {
					JSONObject g = gift(Long.parseLong(name.replace("_large", "")));
					// The colour is the gift's "color" string from gifts.json, read by
					// Color.decode.
					if (g != null) b = Pictures.square(name.endsWith("_large") ? 128 : 64, Color.decode(g.getString("color")));
				} else {
					Img i = images.get(Long.parseLong(name));
					if (i != null) {
						b = i.bytes;
						type = i.type;
					}
				}
			} catch (Exception e) {
				b = null;
			}
		}
		if (b == null) send(r, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
		else send(r, 200, type, b);
	}

	// ---- helpers

	static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Formats in UTC with a numeric offset. For example, 0 gives "1970-01-01T00:00:00+0000". A new
	 * formatter is made per call because SimpleDateFormat keeps state.
	 */
	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/**
	 * Takes alternating keys and values. A pair whose value is null is left out, which is how
	 * msgJson omits attachedFile.
	 */
	static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static JSONObject ok() throws Exception {
		return json("@status", "ok");
	}

	/**
	 * Writes into the error's extra object when there is one, so fields like captchaUrl sit beside
	 * the code and message.
	 */
	static JSONObject error(ApiError e) throws Exception {
		JSONObject o = e.extra == null ? new JSONObject() : e.extra;
		return o.put("@status", "error").put("code", e.code).put("message", e.getMessage());
	}

	static ApiError err(int code, String message) {
		return new ApiError(code, message, null);
	}

	static String esc(String s) {
		if (s == null) return "";
		// '&' is replaced first, so the entities added after it are not escaped again. Single
		// quotes are kept, which is enough because every attribute here is in double quotes.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * URLs carry the bound port, so they stay right when the server was started on port 0.
	 */
	String base() {
		return "http://127.0.0.1:" + port();
	}

	private long id() {
		return ++nextId;
	}

	/**
	 * Both a missing or bad id and an unknown id end in an ApiError.
	 */
	private User user(Req r, String param) throws ApiError {
		User u = users.get(r.longParam(param));
		if (u == null) throw err(USER_NOT_FOUND, "This user does not exist");
		return u;
	}

	/**
	 * Clamps both ends instead of failing, and returns a view of all. With 5 items, from 3 and
	 * count 10 give items 3 and 4. From 7 gives an empty list, and so does a negative count.
	 */
	private static <T> List<T> page(List<T> all, int from, int count) {
		from = Math.max(0, Math.min(from, all.size()));
		return all.subList(from, Math.max(from, Math.min(all.size(), from + Math.max(0, count))));
	}

	/** A list node {"@totalCount":N, item:[...]} as ListResponse reads it. */
	static JSONObject list(int total, String item, List<JSONObject> items) throws Exception {
		return json("@totalCount", total, item, new JSONArray(items));
	}

	private JSONObject balance(User u) throws Exception {
		// @unavailable is always false here.
		return json("@points", u.points, "@unavailable", false);
	}

	private boolean has(User u, String service) {
		long[] s = u.services.get(service);
		// A service counts as active only while its end time is still in the future.
		return s != null && s[1] > now();
	}

	static int age(User u) {
		// birthday must be yyyy-MM-dd, and only full years are counted.
		return Period.between(LocalDate.parse(u.birthday), LocalDate.now()).getYears();
	}

	private String online(User u) {
		long idle = now() - u.lastActivity;
		// "online" needs activity in the last 5 minutes and at least one live session. Otherwise
		// activity in the last 24 hours gives "recently".
		return idle < 5 * 60_000 && sessions.containsValue(u.id) ? "online" : idle < 24 * 3600_000 ? "recently" : "offline";
	}

	/** In metres, as the app reads @distance. */
	static long distance(User a, User b) {
		// Uses the haversine formula with an Earth radius of 6371000 m. One degree of latitude
		// comes out as about 111195 m. Only lat is checked for NaN, because lat and lon are always
		// set together.
		if (Double.isNaN(a.lat) || Double.isNaN(b.lat)) return 0;
		double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
	}

	private String avatar(User u, boolean big) {
		// The first uploaded photo is the avatar. A user without photos gets a placeholder drawn
		// by sendImage.
		return u.photos.isEmpty() ? base() + "/img/avatar/" + u.id + (big ? "_big" : "") + ".png" : base() + "/img/" + u.photos.get(0) + ".png";
	}

	private int giftsCount(User u) {
		int n = 0;
		for (SentGift g : sentGifts) if (g.to == u.id) n++;
		return n;
	}

	private int rating(User u) {
		int n = 0;
		// Counts how many users have u among their favourites.
		for (User o : users.values()) if (o.favourites.containsKey(u.id)) n++;
		return n;
	}

	/** A user as model.UserProfile.parseNode reads it, seen by viewer. */
	private JSONObject userJson(User u, User viewer, boolean full) throws Exception {
		JSONObject o = json("@userId", u.id, "@name", u.name, "@gender", u.gender, "@interestedIn", u.interestedIn,
				"@avatarUrl", avatar(u, false), "@bigAvatarUrl", avatar(u, true), "@location", u.location,
				"@distance", distance(viewer, u), "@birthday", u.birthday, "height", u.height, "aboutMe", u.aboutMe,
				"@onlineStatus", online(u), "@lastVisit", date(u.lastActivity), "@addTime", date(u.regTime),
				"@ethnicity", u.ethnicity, "@photosCount", u.photos.size(), "@giftsCount", giftsCount(u), "@rating", rating(u));
		if (viewer == u) {
			o.put("@viewGuests", has(u, "ViewGuests")).put("@viewWhoFavMe", has(u, "ViewWhoFavMe"));
		} else {
			o.put("@myFavourite", viewer.favourites.containsKey(u.id)).put("@inBlackList", viewer.blacklist.contains(u.id));
		}
		// A status is present only once statusText has been set, even when it was set to "".
		if (u.statusText != null) o.put("status", json("$", u.statusText, "@date", date(u.statusDate)));
		if (full) {
			List<JSONObject> ph = new ArrayList<>();
			for (long id : u.photos) ph.add(photoJson(images.get(id)));
			o.put("photos", json("photo", new JSONArray(ph)));
		}
		return o;
	}

	/** A user as UserProfile.parseXml reads it (attributes only, no child elements). */
	private String userXml(User u, User viewer) {
		return "<user userId=\"" + u.id + "\" name=\"" + esc(u.name) + "\" gender=\"" + u.gender + "\" interestedIn=\"" + u.interestedIn
				+ "\" avatarUrl=\"" + esc(avatar(u, false)) + "\" bigAvatarUrl=\"" + esc(avatar(u, true)) + "\" location=\"" + esc(u.location)
				+ "\" distance=\"" + distance(viewer, u) + "\" birthday=\"" + u.birthday + "\" height=\"" + u.height
				+ "\" aboutMe=\"" + esc(u.aboutMe) + "\" onlineStatus=\"" + online(u) + "\" lastVisit=\"" + date(u.lastActivity)
				+ "\" ethnicity=\"" + u.ethnicity + "\" photosCount=\"" + u.photos.size() + "\" giftsCount=\"" + giftsCount(u)
				+ "\" myFavourite=\"" + viewer.favourites.containsKey(u.id) + "\" inBlackList=\"" + viewer.blacklist.contains(u.id) + "\"/>";
	}

	private JSONObject photoJson(Img i) throws Exception {
		// @commentsDisabled is always false.
		return json("@id", i.id, "@url", base() + "/img/" + i.id + ".png", "@commentsCount", i.comments.size(), "@commentsDisabled", false);
	}

	private String photoXml(String tag, long id, String url, int comments) {
		return "<" + tag + " id=\"" + id + "\" url=\"" + esc(url) + "\" commentsCount=\"" + comments + "\"/>";
	}

	private JSONObject gift(long id) throws Exception {
		JSONArray a = gifts.getJSONArray("gifts");
		// A linear search of gifts.json. An unknown id gives null.
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i);
		return null;
	}

	private String giftXml(SentGift s, User viewer) {
		return "<gift sendDate=\"" + date(s.time) + "\">" + userXml(users.get(s.from), viewer)
				+ photoXml("image", s.giftId, base() + "/img/gift/" + s.giftId + "_large.png", 0) + "</gift>";
	}

	private JSONObject price(long id) throws Exception {
		JSONArray a = prices.getJSONArray("price");
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i);
		return null;
	}

	private void pay(User u, int cost) throws ApiError {
		// Checks before it deducts, so a refused payment leaves the balance as it was. For
		// example, 30 points against a cost of 50 throws and still leaves 30.
		if (u.points < cost) throw err(PAYMENT_NO_MONEY, "You need " + cost + " points, you have " + u.points);
		u.points -= cost;
	}

	// ---- events, notifications, buzz

	private void push(User to, String xml) {
		to.events.add(xml);
		notifyAll();
	}

	/**
	 * The note is added to the user's list, where it stays unread until notesRead passes its time.
	 * Callers choose whether to also push it.
	 */
	private Note note(User to, String type, String message) {
		Note n = new Note();
		n.type = type;
		n.message = message;
		n.time = now();
		to.notes.add(n);
		return n;
	}

	/** A notification as Notification2.parseXml reads it; who watched or favourited shows only with the paid service. */
	private String noteXml(Note n, User to) {
		String d = "date=\"" + date(n.time) + "\"";
		switch (n.type) {
			case "purchasePoints":
				return "<purchasePoints " + d + " points=\"" + n.points + "\" message=\"" + esc(n.message) + "\"/>";
			case "sentGift":
				// If the sent gift cannot be found, the answer is an empty string.
				for (SentGift s : sentGifts) if (s.id == n.sentId) return "<sentGift " + d + ">" + giftXml(s, to) + "</sentGift>";
				return "";
			case "userFavMe":
			case "userWatchMe":
				// Whether the user is shown depends on the service at the moment the XML is built,
				// so a pushed event and a later getList can differ.
				boolean show = has(to, n.type.equals("userFavMe") ? "ViewWhoFavMe" : "ViewGuests");
				return "<" + n.type + " " + d + ">" + (show ? userXml(users.get(n.userId), to) : "") + "</" + n.type + ">";
			default:
				return "<" + n.type + " " + d + " message=\"" + esc(n.message) + "\"/>";
		}
	}

	private void popup(User to, User about, String text, String link) {
		// The id is remembered with its owner, so misc/onNotificationConfirm and onDialogConfirm
		// accept it only from that user.
		String id = "p" + id();
		prompts.put(id, to.id);
		push(to, "<popupNotification id=\"" + id + "\" text=\"" + esc(text) + "\" duration=\"5\" link=\"" + link + "\">"
				+ userXml(about, to) + "</popupNotification>");
	}

	private void dialog(User to, User about, String message, String link) {
		String id = "d" + id();
		prompts.put(id, to.id);
		push(to, "<dialog id=\"" + id + "\" message=\"" + esc(message) + "\" positiveText=\"Show\" negativeText=\"Later\" link=\""
				+ link + "\">" + userXml(about, to) + "</dialog>");
	}

	/**
	 * Stored in one shared list. Every other user who has a live session gets a newBuzz event.
	 */
	private void buzz(User u, String type, long imageId, long sentId, String status) {
		Buzz b = new Buzz();
		b.type = type;
		b.userId = u.id;
		b.time = now();
		b.imageId = imageId;
		b.sentId = sentId;
		b.status = status;
		buzz.add(b);
		for (User o : users.values()) {
			if (o != u && sessions.containsValue(o.id)) push(o, "<newBuzz count=\"1\"/>"); // the items this event brings
		}
	}

	private int unreadBuzz(User u) {
		int n = 0;
		// Counts other users' buzz made after the user last opened flirtbuzz/getList.
		for (Buzz b : buzz) if (b.userId != u.id && b.time > u.buzzSeen) n++;
		return n;
	}

	private int unreadNotes(User u) {
		int n = 0;
		for (Note x : u.notes) if (x.time > u.notesRead) n++;
		return n;
	}

	private int unread(User u, long from) {
		int n = 0;
		// A from of 0 counts unread messages from all senders.
		for (Msg m : messages) if (m.to == u.id && !m.read && (from == 0 || m.from == from)) n++;
		return n;
	}

	/** A paid service that ran out is reported once, on the next poll. */
	private void expire(User u) {
		// Iterates over a copy of the keys, so removing an entry does not break the loop.
		for (String s : new ArrayList<>(u.services.keySet())) {
			if (u.services.get(s)[1] <= now()) {
				u.services.remove(s);
				push(u, "<serviceExpired serviceName=\"" + s + "\"/>");
			}
		}
	}

	// ---- long poll

	private long sessionMillis() {
		// The system property wins over the config. If config.json has no sessionDurationMillis,
		// the limit is 0, and any quiet poll made a millisecond or more after the last REST call
		// answers timeOut.
		return Long.getLong("meet.server.sessionMillis", config.optLong("sessionDurationMillis"));
	}

	private String poll(Req r) throws InterruptedException {
		StringBuilder sb = new StringBuilder("<events status=\"ok\">");
		synchronized (this) {
			Long id = r.sid == null ? null : sessions.get(r.sid);
			User u = id == null ? null : users.get(id);
			if (maintenance) return sb.append("<serverUnderMaintenance/></events>").toString();
			// The session was removed from sessions by throwUser, so this check must come before
			// the noSession check, or the app would see noSession instead of throwUser.
			if (thrown.remove(r.sid)) return sb.append("<throwUser/></events>").toString();
			if (u == null) return sb.append("<noSession/></events>").toString();
			// Only lastActivity moves here. Polling alone does not move restTime, so it cannot
			// keep a session alive.
			u.lastActivity = now();
			expire(u);
			long end = now() + pollMillis;
			// wait releases the monitor, so REST calls and pushes run meanwhile. The loop checks
			// its conditions again after every wake-up, because notifyAll also wakes polls of
			// other users. The Math.max(1, ...) keeps the wait from reaching wait(0), which would
			// wait with no time limit.
			while (u.events.isEmpty() && now() < end && !maintenance && !stopping && !thrown.contains(r.sid)) {
				wait(Math.max(1, end - now()));
			}
			// Maintenance or throwUser may have started during the wait, and they are answered
			// before any queued events.
			if (maintenance) return sb.append("<serverUnderMaintenance/></events>").toString();
			if (thrown.remove(r.sid)) return sb.append("<throwUser/></events>").toString();
			// a quiet wait answers no events (the app polls again); timeOut, which ends the app's poll, only once the session ran out
			if (u.events.isEmpty() && now() - u.restTime > sessionMillis()) sb.append("<timeOut/>");
			// Every queued event goes into one answer and the queue is emptied.
			for (String e : u.events) sb.append(e);
			u.events.clear();
		}
		return sb.append("</events>").toString();
	}

	// ---- upload

	private JSONObject upload(Req r) throws Exception {
		User me = r.me();
		String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
		int bi = ct == null ? -1 : ct.indexOf("boundary=");
		if (bi < 0) throw err(UPLOAD_NO_FILE, "No file was sent");
		// bi + 9 skips "boundary=". Quotes around the boundary value are removed.
		byte[] boundary = ("\r\n--" + ct.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		int head = body.indexOf("name=\"image\"");
		int start = head < 0 ? -1 : body.indexOf("\r\n\r\n", head);
		int end = start < 0 ? -1 : body.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start + 4);
		// Covers three cases in one test: no image part, no closing boundary, and an empty file.
		// In the first case head is -1, so start and end are -1 too.
		if (end <= start + 4) throw err(UPLOAD_NO_FILE, "No file was sent");
		// The part's own Content-Type is stored with the image and used when it is served. If
		// there is none, image/jpeg is assumed.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Content-Type: *([^\\r\\n]+)").matcher(body.substring(head, start));
		Img i = new Img();
		i.id = id();
		i.owner = me.id;
		i.time = now();
		i.type = m.find() ? m.group(1).trim() : "image/jpeg";
		i.bytes = java.util.Arrays.copyOfRange(r.body, start + 4, end);
		images.put(i.id, i);
		me.photos.add(i.id);
		buzz(me, "buzzAddPhoto", i.id, 0, null);
		return ok().put("photo", photoJson(i));
	}

	// ---- the REST calls

	private Object rest(String call, Req r) throws Exception {
		if (maintenance) throw err(UNDER_MAINTENANCE, "The service is under maintenance, please come back later");
		switch (call) {
			case "users/login":
				return login(r);
			case "users/loginWithFacebook":
				throw err(CANT_LOGIN_WITH_FB, "Facebook login is not available on this server");
			case "users/recoveryPassword": {
				// Nothing is sent. The request is only recorded in log.
				User u = byLogin.get(r.param("login").trim().toLowerCase());
				if (u == null) throw err(AUTH_NO_LOGIN, "No account with this e-mail");
				log.add("recoveryPassword " + u.login);
				return ok();
			}
			case "captcha/submit":
				return captchaSubmit(r);
			case "location/getCountries":
				return ok().put("countries", json("country", named(locations.getJSONArray("countries"))));
			case "location/getRegions":
				// child() gives an empty array for an unknown country, so the answer is an empty
				// region list, not an error.
				return ok().put("regions", json("region", named(child(locations.getJSONArray("countries"), r.longParam("countryId"), "regions"))));
			case "location/getCities": {
				JSONArray countries = locations.getJSONArray("countries");
				// Region ids are looked up in every country, and the first country whose region
				// has cities answers. An unknown region gives an empty city list.
				for (int k = 0; k < countries.length(); k++) {
					JSONArray regions = countries.getJSONObject(k).getJSONArray("regions");
					JSONArray cities = child(regions, r.longParam("regionId"), "cities");
					if (cities.length() > 0) return ok().put("cities", json("city", named(cities)));
				}
				return ok().put("cities", json("city", new JSONArray()));
			}
			case "misc/logError":
				log.add("logError " + r.params);
				return ok();
			default:
				return restUser(call, r, r.me());
		}
	}

	private Object restUser(String call, Req r, User me) throws Exception {
		switch (call) {
			case "location/updateLocation":
				return updateLocation(r, me);
			case "misc/flurryOffers":
				log.add("flurryOffers " + me.id + " " + r.params);
				return ok();
			case "misc/onDialogConfirm":
			case "misc/onNotificationConfirm": {
				// The Long from the map is unboxed for the comparison. A prompt that belongs to
				// another user is treated as unknown.
				Long owner = prompts.get(r.param("id"));
				if (owner == null || owner != me.id) throw err(WRONG_PARAMS, "Unknown notification");
				confirmed.add(r.param("id"));
				log.add(call + " " + r.param("id"));
				return ok();
			}
			case "users/getProfile": {
				User u = user(r, "userId");
				if (u != me) {
					long[] g = u.guests.get(me.id);
					// A notification is sent only when ten minutes have passed since the previous
					// visit. Every visit moves that time and adds to the count. Visits at 0, 5 and
					// 16 minutes notify at 0 and at 16.
					if (g == null || now() - g[0] > 10 * 60_000) {
						Note n = note(u, "userWatchMe", null);
						n.userId = me.id;
						push(u, noteXml(n, u));
					}
					u.guests.put(me.id, new long[] {now(), g == null ? 1 : g[1] + 1});
				}
				return ok().put("user", userJson(u, me, true));
			}
			case "users/saveProfile":
				return saveProfile(r, me);
			case "search":
				return search(r, me);
			case "rating/getList": {
				List<User> l = new ArrayList<>();
				// Only users with an active LookAtMe appear, and the most recently bought comes
				// first. order() resets the start time on every purchase.
				for (User u : users.values()) if (has(u, "LookAtMe") && !me.blacklist.contains(u.id)) l.add(u);
				l.sort(Comparator.comparingLong((User u) -> -u.services.get("LookAtMe")[0]));
				List<JSONObject> items = new ArrayList<>();
				for (User u : l) items.add(userJson(u, me, false));
				return ok().put("ratingList", list(items.size(), "user", items));
			}
			case "contacts/sendWink":
			case "contacts/sendMessage":
				return sendMessage(r, me, call.endsWith("Wink"));
			case "contacts/getList":
				return contacts(r, me);
			case "contacts/getMessagesDesc": {
				long c = r.longParam("contactId");
				List<Msg> l = chat(me, c);
				for (Msg m : l) if (m.to == me.id) m.read = true; // shown, so read: the app clears the contact's count on opening
				List<JSONObject> items = new ArrayList<>();
				// chat() builds the list newest first, so fromIndex 0 is the newest message.
				for (Msg m : page(l, r.intParam("fromIndex", 0), r.intParam("count", 20))) items.add(msgJson(m, me));
				return ok().put("messages", list(l.size(), "message", items)).put("unreadMessages", json("@count", unread(me, c)));
			}
			case "contacts/onReadChat": {
				long c = r.longParam("contactId");
				for (Msg m : messages) if (m.to == me.id && m.from == c) m.read = true;
				return ok().put("unreadMessages", json("@count", unread(me, 0)));
			}
			case "contacts/deleteContact":
				// The messages are hidden only for me, from this moment back. The contact still
				// sees them, and newer messages show again.
				me.hiddenBefore.put(r.longParam("contactId"), now());
				return ok();
			case "favourites/add": {
				User u = user(r, "userId");
				if (u == me) throw err(WRONG_PARAMS, "You cannot add yourself");
				// put returns null only when the user was not a favourite before, so adding
				// someone again sends no second notification. It updates the time but keeps the
				// LinkedHashMap position.
				if (me.favourites.put(u.id, now()) == null) {
					Note n = note(u, "userFavMe", null);
					n.userId = me.id;
					push(u, noteXml(n, u));
				}
				return ok();
			}
			case "favourites/remove":
				me.favourites.remove(user(r, "userId").id);
				return ok();
			case "favourites/getList": {
				List<User> l = new ArrayList<>();
				// The LinkedHashMap keeps the order in which users were first added, and inserting
				// at 0 reverses it, so the most recently added favourite comes first.
				for (long id : me.favourites.keySet()) l.add(0, users.get(id));
				return ok().put("favourites", userPage(l, r, me));
			}
			case "favourites/getWhoFavMe": {
				if (!has(me, "ViewWhoFavMe")) throw err(SERVICE_NOT_PAID, "Buy the service to see who added you");
				List<User> l = new ArrayList<>();
				for (User u : users.values()) if (u.favourites.containsKey(me.id)) l.add(u);
				// The list is sorted by when each of them added me, newest first.
				l.sort(Comparator.comparingLong((User u) -> -u.favourites.get(me.id)));
				return ok().put("favourites", userPage(l, r, me));
			}
			case "guests/getList": {
				if (!has(me, "ViewGuests")) throw err(SERVICE_NOT_PAID, "Buy the service to see your guests");
				List<Long> l = new ArrayList<>(me.guests.keySet());
				l.sort(Comparator.comparingLong((Long id) -> -me.guests.get(id)[0]));
				int per = r.intParam("perPage", 20);
				List<JSONObject> items = new ArrayList<>();
				// page is 1-based. Page 2 with perPage 20 starts at index 20, and page 0 or below
				// is clamped to index 0.
				for (long id : page(l, (r.intParam("page", 1) - 1) * per, per)) {
					long[] g = me.guests.get(id);
					items.add(json("user", userJson(users.get(id), me, false), "date", date(g[0]), "count", g[1]));
				}
				return ok().put("guests", list(l.size(), "guest", items));
			}
			case "blacklist/add":
				me.blacklist.add(user(r, "userId").id);
				return ok();
			case "blacklist/remove":
				me.blacklist.remove(user(r, "userId").id);
				return ok();
			case "images/getCommentsDesc": {
				// The image must belong to the user named by userId, or the call answers
				// WRONG_PARAMS.
				Img i = image(r, user(r, "userId"));
				List<long[]> l = new ArrayList<>(i.comments);
				java.util.Collections.reverse(l);
				List<JSONObject> items = new ArrayList<>();
				for (long[] c : page(l, r.intParam("fromIndex", 0), r.intParam("count", 20))) items.add(commentJson(i, c, me));
				return ok().put("comments", list(l.size(), "comment", items));
			}
			case "images/writeComment": {
				User owner = user(r, "userId");
				Img i = image(r, owner);
				String text = r.param("text").trim();
				if (text.isEmpty()) throw err(CANT_SEND_COMMENT, "The comment is empty");
				// The photo owner's blacklist blocks comments. A comment on your own photo makes
				// no notification.
				if (owner.blacklist.contains(me.id)) throw err(CANT_SEND_COMMENT, "This user does not accept your comments");
				long[] c = {id(), me.id, now()};
				i.comments.add(c);
				i.commentText.put(c[0], text);
				if (owner != me) push(owner, noteXml(note(owner, "infoMessage", me.name + " commented on your photo: " + text), owner));
				return ok().put("comment", commentJson(i, c, me));
			}
			case "images/remove": {
				Img i = images.get(r.longParam("imageId"));
				// The image is dropped together with its comments. Messages that attached it then
				// show no attachment, and its buzzAddPhoto is skipped in flirtbuzz.
				if (i == null || i.owner != me.id) throw err(ACTION_NO_PERMISSION, "You can remove only your own photos");
				me.photos.remove(i.id);
				images.remove(i.id);
				return ok();
			}
			case "gifts/getList": {
				JSONArray a = gifts.getJSONArray("gifts");
				List<JSONObject> all = new ArrayList<>();
				for (int k = 0; k < a.length(); k++) {
					long id = a.getJSONObject(k).getLong("id");
					all.add(json("@id", id, "@costInPoints", a.getJSONObject(k).getInt("costInPoints"),
							"@smallUrl", base() + "/img/gift/" + id + ".png", "@largeUrl", base() + "/img/gift/" + id + "_large.png"));
				}
				// The gift list pages 40 at a time by default, other lists 20.
				int per = r.intParam("perPage", 40);
				return ok().put("gifts", list(all.size(), "gift", page(all, (r.intParam("page", 1) - 1) * per, per)));
			}
			case "gifts/getUserGifts": {
				User u = user(r, "userId");
				List<SentGift> l = new ArrayList<>();
				// Inserting at 0 puts the newest gift first.
				for (SentGift s : sentGifts) if (s.to == u.id) l.add(0, s);
				int per = r.intParam("perPage", 20);
				List<JSONObject> items = new ArrayList<>();
				for (SentGift s : page(l, (r.intParam("page", 1) - 1) * per, per)) {
					items.add(json("user", userJson(users.get(s.from), me, false), "@sendDate", date(s.time),
							"image", json("@id", s.giftId, "@url", base() + "/img/gift/" + s.giftId + "_large.png")));
				}
				return ok().put("userGifts", list(l.size(), "gift", items));
			}
			case "money/orderGift":
				return orderGift(r, me);
			case "money/order":
				return order(r, me);
			case "money/orderWinkBomb":
				return winkBomb(r, me);
			case "money/getBalance":
				return ok().put("balance", balance(me));
			case "money/getPriceList":
				return ok().put("priceList", json("@version", prices.getString("version"), "price", attrs(prices.getJSONArray("price"))));
			case "money/getAndroidProducts":
				return ok().put("Buy", json("@version", products.getString("version"), "BuyPoints", attrs(products.getJSONArray("BuyPoints"))));
			case "money/addandroid":
				// Google cannot be asked here, so the order is never verified: not accepted, no points.
				log.add("addandroid " + me.login + " " + r.param("productId") + " " + r.param("orderNumber"));
				return ok().put("order", json("@status", "unverified", "@productId", r.param("productId"), "@orderNumber", r.param("orderNumber")));
			case "notifications/getList": {
				// Newest first. The XML is returned as a StringBuilder, and handle sends its
				// toString.
				List<Note> l = new ArrayList<>(me.notes);
				java.util.Collections.reverse(l);
				StringBuilder sb = new StringBuilder("<response status=\"ok\"><notifications totalCount=\"" + l.size() + "\">");
				for (Note n : page(l, r.intParam("fromIndex", 0), r.intParam("count", 20))) sb.append(noteXml(n, me));
				return sb.append("</notifications></response>");
			}
			case "notifications/onRead":
				// Marks every existing notification read in one step.
				me.notesRead = now();
				return ok();
			case "flirtbuzz/getList":
				return flirtBuzz(r, me);
			default:
				throw err(WRONG_PARAMS, "Unknown call " + call);
		}
	}

	/** Login, or registration when the body carries "reg" (AuthRequest.toJson). */
	private JSONObject login(Req r) throws Exception {
		JSONObject body;
		try {
			body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw err(WRONG_PARAMS, "The request is not JSON");
		}
		JSONObject client = body.optJSONObject("client");
		String uid = client == null ? "" : client.optString("clientLocale", "");
		if (body.has("reg")) return register(r, body.getJSONObject("reg"), uid);
		JSONObject cred = body.optJSONObject("user");
		String login = cred == null ? "" : cred.optString("login", "").trim(), pwd = cred == null ? "" : cred.optString("password", "");
		if (login.isEmpty() || pwd.isEmpty()) throw err(EMPTY_LOGIN_DATA, "Enter your e-mail and password");
		User u = byLogin.get(login.toLowerCase());
		if (u == null) throw err(AUTH_NO_LOGIN, "No account with this e-mail");
		if (!u.password.equals(pwd)) throw err(AUTH_PASSWORD_FAIL, "Wrong password");
		if (client != null && !client.optString("clientToken", "").isEmpty()) log.add("clientToken " + u.login + " " + client.getString("clientToken"));
		// Each successful login starts a new session, and earlier sessions of the user stay valid.
		return status(r, u);
	}

	/** Captcha rule: the second and later registrations from one device uid need a solved captcha each. */
	private JSONObject register(Req r, JSONObject reg, String uid) throws Exception {
		String login = reg.optString("login", "").trim(), name = reg.optString("name", "").trim();
		int gender = reg.optInt("gender", -1);
		if (login.isEmpty()) throw err(REG_NO_LOGIN, "Enter your e-mail");
		if (!login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(REG_LOGIN_FORMAT, "This is not an e-mail address");
		if (reg.optString("password", "").isEmpty()) throw err(REG_NO_PASSWORD, "Enter a password");
		if (name.isEmpty()) throw err(REG_NO_NAME, "Enter your name");
		if (gender != 0 && gender != 1) throw err(REG_NO_GENDER, "Choose your gender");
		try {
			LocalDate.parse(reg.optString("birthday", ""));
		} catch (Exception e) {
			throw err(REG_EMPTY_FIELD, "Enter your birthday");
		}
		if (byLogin.containsKey(login.toLowerCase())) throw err(REG_LOGIN_EXISTS, "This e-mail is already registered");
		int count = registrations.getOrDefault(uid, 0);
		// An empty uid never needs a captcha. Each solved captcha is used up by one registration.
		// From one device, the first registration passes, the second gets CAPTCHA_NEED, it passes
		// once the captcha is solved, and the third needs a captcha again.
		if (!uid.isEmpty() && count > 0 && !captchaSolved.remove(uid)) {
			Captcha c = new Captcha();
			c.id = "c" + id();
			// Five digits, zero-padded. For example, 42 gives "00042".
			c.code = String.format("%05d", random.nextInt(100000));
			c.uid = uid;
			captchas.put(c.id, c);
			// The waiting session maps to 0, and its cookie is how captcha/submit finds this
			// captcha.
			sessionCaptcha.put(r.newSession(0), c.id);
			throw new ApiError(CAPTCHA_NEED, "Type the code from the picture", json("captchaUrl", base() + "/captcha/" + c.id + ".png"));
		}
		registrations.put(uid, count + 1);
		User u = new User();
		u.id = id();
		u.login = login;
		u.password = reg.getString("password");
		u.name = name;
		u.gender = gender;
		// The default interest is the other gender: gender 1 gets "female", gender 0 gets "male".
		u.interestedIn = gender == 1 ? "female" : "male";
		u.birthday = reg.getString("birthday");
		u.uid = uid;
		u.regTime = u.lastActivity = now();
		users.put(u.id, u);
		byLogin.put(login.toLowerCase(), u);
		note(u, "systemMessage", "Welcome, " + name + "! Fill in your profile and say hello to someone.");
		buzz(u, "buzzReg", 0, 0, null);
		return status(r, u);
	}

	private JSONObject captchaSubmit(Req r) throws Exception {
		// The captcha is found only through the session cookie set when CAPTCHA_NEED was answered.
		Captcha c = captchas.get(r.sid == null ? "" : sessionCaptcha.getOrDefault(r.sid, ""));
		if (c == null) throw err(WRONG_PARAMS, "No captcha was asked for");
		if (!c.code.equals(r.param("text").trim())) {
			// A wrong answer keeps the captcha id but draws a new code, so the same URL then shows
			// a new picture.
			c.code = String.format("%05d", random.nextInt(100000));
			throw err(WRONG_PARAMS, "Wrong code, try the new picture");
		}
		captchas.remove(c.id);
		sessionCaptcha.remove(r.sid);
		captchaSolved.add(c.uid);
		return ok();
	}

	/** The login answer as StatusResponse reads it; it starts a new session. */
	private JSONObject status(Req r, User u) throws Exception {
		u.lastActivity = u.restTime = now();
		// Events queued before this login are dropped, because the unread counts in this answer
		// already cover them.
		u.events.clear(); // what came before is in this answer's counts
		String sid = r.newSession(u.id);
		return ok().put("session", json("@id", sid, "@durationMillis", sessionMillis()))
				.put("user", userJson(u, u, true))
				.put("balance", balance(u))
				.put("unreadMessages", json("@count", unread(u, 0)))
				.put("unreadNotifications", json("@count", unreadNotes(u)))
				.put("unreadFlirtBuzz", json("@count", unreadBuzz(u)))
				.put("serverTime", json("@time", date(now())))
				.put("inviteFriends", json("@defaultContactsCount", config.getInt("defaultContactsCount"),
						"@smsText", config.getString("smsText"), "@pointsPerInvite", config.getInt("pointsPerInvite")))
				.put("downloadApps", json("@pointsPerInstall", config.getInt("pointsPerInstall")))
				.put("config", json("@showEthnicity", config.getBoolean("showEthnicity"),
						"@productsVersion", products.getString("version"), "@priceListVersion", prices.getString("version")));
	}

	private static JSONArray named(JSONArray a) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) out.put(json("@id", a.getJSONObject(i).getLong("id"), "@name", a.getJSONObject(i).getString("name")));
		return out;
	}

	private static JSONArray child(JSONArray a, long id, String key) throws Exception {
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i).getJSONArray(key);
		return new JSONArray();
	}

	/** Data entries written with "@" keys, as PaidService and Product read them ("bonus" stays plain). */
	private static JSONArray attrs(JSONArray a) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i), c = new JSONObject();
			for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				c.put(k.equals("bonus") ? k : "@" + k, o.get(k));
			}
			out.put(c);
		}
		return out;
	}

	/**
	 * A cityId wins over coordinates. Coordinates pick the nearest city by squared difference in
	 * degrees, not metres, but the user keeps the coordinates given. A city choice takes that
	 * city's coordinates.
	 */
	private JSONObject updateLocation(Req r, User me) throws Exception {
		JSONObject best = null;
		String where = null;
		double bestD = Double.MAX_VALUE;
		boolean byCity = !r.param("cityId").isEmpty();
		long cityId = byCity ? r.longParam("cityId") : 0;
		double lat = Double.NaN, lon = Double.NaN;
		try {
			if (!byCity) {
				lat = Double.parseDouble(r.param("latitude"));
				lon = Double.parseDouble(r.param("longitude"));
			}
		} catch (NumberFormatException e) {
			lat = Double.NaN;
		}
		if (!byCity && (Double.isNaN(lat) || Double.isNaN(lon))) throw err(WRONG_PARAMS, "Give cityId or latitude and longitude");
		JSONArray countries = locations.getJSONArray("countries");
		for (int k = 0; k < countries.length(); k++) {
			JSONObject c = countries.getJSONObject(k);
			JSONArray regions = c.getJSONArray("regions");
			for (int g = 0; g < regions.length(); g++) {
				JSONArray cities = regions.getJSONObject(g).getJSONArray("cities");
				for (int t = 0; t < cities.length(); t++) {
					JSONObject city = cities.getJSONObject(t);
					// In the city case every other city gets Double.MAX_VALUE, which never beats
					// bestD, so an unknown cityId leaves best null.
					double d = byCity ? (city.getLong("id") == cityId ? 0 : Double.MAX_VALUE)
							: Math.pow(city.getDouble("lat") - lat, 2) + Math.pow(city.getDouble("lon") - lon, 2);
					if (d < bestD) {
						bestD = d;
						best = city;
						where = city.getString("name") + ", " + c.getString("name");
					}
				}
			}
		}
		if (best == null) throw err(WRONG_PARAMS, "Unknown city");
		me.location = where;
		me.lat = byCity ? best.getDouble("lat") : lat;
		me.lon = byCity ? best.getDouble("lon") : lon;
		return ok();
	}

	private JSONObject saveProfile(Req r, User me) throws Exception {
		// Only the fields present in the request change.
		if (r.params.containsKey("defaultImageId")) {
			// id is a Long, so remove below calls remove(Object) rather than remove(int index).
			// Moving the photo to index 0 makes it the avatar.
			Long id = r.longParam("defaultImageId");
			if (!me.photos.contains(id)) throw err(ACTION_NO_PERMISSION, "This is not your photo");
			me.photos.remove(id);
			me.photos.add(0, id);
		}
		if (r.params.containsKey("name")) {
			if (r.param("name").trim().isEmpty()) throw err(PROFILE_EMPTY_NAME, "Enter your name");
			me.name = r.param("name").trim();
		}
		if (r.params.containsKey("interestedIn")) {
			String k = r.param("interestedIn").toLowerCase();
			if (!k.equals("male") && !k.equals("female") && !k.equals("both")) throw err(WRONG_PARAMS, "interestedIn is male, female or both");
			me.interestedIn = k;
		}
		if (r.params.containsKey("birthday")) {
			try {
				me.birthday = LocalDate.parse(r.param("birthday")).toString();
			} catch (Exception e) {
				throw err(WRONG_PARAMS, "birthday is yyyy-MM-dd");
			}
		}
		// A height that is not a number keeps the old height, and ethnicity is clamped to 0..9.
		if (r.params.containsKey("height")) me.height = r.intParam("height", me.height);
		if (r.params.containsKey("aboutMe")) me.aboutMe = r.param("aboutMe");
		if (r.params.containsKey("ethnicity")) me.ethnicity = Math.max(0, Math.min(9, r.intParam("ethnicity", me.ethnicity)));
		// The status changes only when the text differs. An empty text is stored but makes no
		// buzz.
		if (r.params.containsKey("statusText") && !r.param("statusText").equals(me.statusText == null ? "" : me.statusText)) {
			me.statusText = r.param("statusText");
			me.statusDate = now();
			if (!me.statusText.isEmpty()) buzz(me, "buzzChangeStatus", 0, 0, me.statusText);
		}
		return ok();
	}

	/** Search: gender of the people sought, whom they look for, ages, online, with photo, ethnicity; pages of perPage. */
	private JSONObject search(Req r, User me) throws Exception {
		List<User> l = new ArrayList<>();
		int gender = r.intParam("gender", -1), from = r.intParam("ageFrom", 0), to = r.intParam("ageTo", 0), eth = r.intParam("ethnicity", 0);
		String in = r.param("interestedIn");
		for (User u : users.values()) {
			if (u == me || me.blacklist.contains(u.id)) continue;
			if (gender >= 0 && gender != 3 && u.gender != gender) continue;
			if (!in.isEmpty() && !u.interestedIn.equals("both") && !u.interestedIn.equalsIgnoreCase(in)) continue;
			int age = age(u);
			if (age < from || (to > 0 && age > to)) continue;
			if (r.param("online").equals("true") && !online(u).equals("online")) continue;
			if (r.param("withPhoto").equals("true") && u.photos.isEmpty()) continue;
			if (eth != 0 && u.ethnicity != eth) continue;
			l.add(u);
		}
		l.sort(Comparator.comparingLong((User u) -> -u.lastActivity));
		return ok().put("users", userPage(l, r, me));
	}

	private JSONObject userPage(List<User> l, Req r, User me) throws Exception {
		int per = r.intParam("perPage", 20);
		List<JSONObject> items = new ArrayList<>();
		for (User u : page(l, (r.intParam("page", 1) - 1) * per, per)) items.add(userJson(u, me, false));
		return list(l.size(), "user", items);
	}

	/**
	 * Only messages sent at or after the contact's hiddenBefore time are kept, newest first.
	 */
	private List<Msg> chat(User me, long contact) {
		long hidden = me.hiddenBefore.getOrDefault(contact, 0L);
		List<Msg> l = new ArrayList<>();
		for (Msg m : messages) {
			if (m.time >= hidden && ((m.from == me.id && m.to == contact) || (m.to == me.id && m.from == contact))) l.add(0, m);
		}
		return l;
	}

	private JSONObject msgJson(Msg m, User me) throws Exception {
		// A deleted attachment gives null here, and json() then leaves attachedFile out.
		Img f = m.fileId == 0 ? null : images.get(m.fileId);
		return json("@id", m.id, "@direction", m.to == me.id ? "income" : "outcome", "@type", m.type, "@date", date(m.time),
				"text", m.text, "attachedFile", f == null ? null : photoJson(f));
	}

	private JSONObject sendMessage(Req r, User me, boolean wink) throws Exception {
		User to = user(r, "contactId");
		if (to == me) throw err(WRONG_PARAMS, "You cannot write to yourself");
		if (to.blacklist.contains(me.id)) {
			throw err(wink ? CANT_SEND_WINK : CANT_SEND_MESSAGE, "This user does not accept your " + (wink ? "winks" : "messages"));
		}
		Msg m = new Msg();
		m.id = id();
		m.from = me.id;
		m.to = to.id;
		m.time = now();
		m.type = wink ? "wink" : "message";
		m.text = wink ? "" : r.param("message");
		// Winks ignore message and fileId. An attached file must be one of the sender's own
		// uploads.
		if (!wink && r.params.containsKey("fileId")) {
			Img f = images.get(r.longParam("fileId"));
			if (f == null || f.owner != me.id) throw err(WRONG_PARAMS, "Unknown file");
			m.fileId = f.id;
		}
		if (!wink && m.text.trim().isEmpty() && m.fileId == 0) throw err(CANT_SEND_MESSAGE, "The message is empty");
		messages.add(m);
		deliver(m, me, to);
		return wink ? ok() : ok().put("message", msgJson(m, me));
	}

	/**
	 * messages.add has already run, so the unread counts in the event include this message.
	 */
	private void deliver(Msg m, User from, User to) {
		Img f = m.fileId == 0 ? null : images.get(m.fileId);
		push(to, "<newMessage><contactId>" + from.id + "</contactId><message id=\"" + m.id + "\" direction=\"income\" type=\"" + m.type
				+ "\" date=\"" + date(m.time) + "\"><text>" + esc(m.text) + "</text>"
				+ (f == null ? "" : photoXml("attachedFile", f.id, base() + "/img/" + f.id + ".png", f.comments.size()))
				+ "</message><unreadMessages count=\"" + unread(to, 0) + "\"/><contactUnreadMessages count=\"" + unread(to, from.id)
				+ "\"/></newMessage>");
		if (m.type.equals("wink")) popup(to, from, from.name + " winked at you", "meet24://userProfile");
	}

	private JSONObject contacts(Req r, User me) throws Exception {
		Map<Long, Msg> last = new LinkedHashMap<>();
		for (Msg m : messages) {
			// Messages that do not involve me get -1 and are skipped. Later messages overwrite
			// earlier ones, so each contact keeps its last message.
			long other = m.from == me.id ? m.to : m.to == me.id ? m.from : -1;
			if (other > 0 && m.time >= me.hiddenBefore.getOrDefault(other, 0L)) last.put(other, m);
		}
		List<Long> l = new ArrayList<>(last.keySet());
		l.sort(Comparator.comparingLong((Long id) -> -last.get(id).time));
		int per = r.intParam("perPage", 20);
		List<JSONObject> items = new ArrayList<>();
		for (long id : page(l, (r.intParam("page", 1) - 1) * per, per)) {
			items.add(userJson(users.get(id), me, false).put("@lastMessage", date(last.get(id).time))
					.put("@newMessagesCount", unread(me, id)).put("@totalMessages", chat(me, id).size()));
		}
		return ok().put("contacts", list(l.size(), "contact", items));
	}

	private Img image(Req r, User owner) throws ApiError {
		Img i = images.get(r.longParam("imageId"));
		if (i == null || i.owner != owner.id) throw err(WRONG_PARAMS, "This photo does not exist");
		return i;
	}

	private JSONObject commentJson(Img i, long[] c, User me) throws Exception {
		return json("@id", c[0], "@time", date(c[2]), "user", userJson(users.get(c[1]), me, false), "text", i.commentText.get(c[0]));
	}

	private JSONObject orderGift(Req r, User me) throws Exception {
		User to = user(r, "userId");
		// The points are taken before the gift is recorded. The recipient gets a notification and
		// a dialog, and a buzz goes out to other users.
		JSONObject g = gift(r.longParam("giftId"));
		if (g == null) throw err(WRONG_PARAMS, "Unknown gift");
		pay(me, g.getInt("costInPoints"));
		SentGift s = new SentGift();
		s.id = id();
		s.giftId = g.getLong("id");
		s.from = me.id;
		s.to = to.id;
		s.time = now();
		sentGifts.add(s);
		Note n = note(to, "sentGift", null);
		n.sentId = s.id;
		push(to, noteXml(n, to));
		dialog(to, me, me.name + " sent you a gift: " + g.getString("name") + ". Do you want to see it?", "meet24://gifts");
		buzz(me, "buzzSentGift", 0, s.id, null);
		return ok().put("balance", balance(me));
	}

	private JSONObject order(Req r, User me) throws Exception {
		JSONObject p = price(r.longParam("id"));
		if (p == null) throw err(WRONG_PARAMS, "Unknown service");
		// Every LookAtMe... service name is stored as "LookAtMe". A durationUnits value other than
		// minute, hour or day is refused before any payment.
		String name = p.getString("serviceName").startsWith("LookAtMe") ? "LookAtMe" : p.getString("serviceName");
		long unit = Map.of("minute", 60_000L, "hour", 3600_000L, "day", 86400_000L).getOrDefault(p.getString("durationUnits"), 0L);
		if (unit == 0) throw err(WRONG_PARAMS, "This service is not ordered this way");
		pay(me, p.getInt("costInPoints"));
		long[] s = me.services.get(name);
		// Time bought is added to the later of the current end and now. For example, one day
		// bought with three hours left ends 27 hours from now. The start time is reset on every
		// purchase.
		long end = Math.max(s == null ? 0 : s[1], now()) + unit * p.getInt("duration");
		me.services.put(name, new long[] {now(), end});
		push(me, "<serviceOrdered serviceName=\"" + name + "\"/>");
		push(me, noteXml(note(me, "infoMessage", name + " is active until " + date(end)), me));
		return ok().put("balance", balance(me));
	}

	private JSONObject winkBomb(Req r, User me) throws Exception {
		int count = r.intParam("count", 0), unitPrice = 0;
		if (count <= 0) throw err(WRONG_PARAMS, "count must be positive");
		JSONArray a = prices.getJSONArray("price");
		// The last WinkBomb entry in the price list sets the unit price. If there is none, the
		// unit price stays 0 and winks are free.
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("serviceName").equals("WinkBomb")) unitPrice = a.getJSONObject(i).getInt("costInPoints");
		// Affordability is checked for the full count, but only the winks actually sent are paid.
		// For example, count 10 at 5 points needs 50 points, and only 3 targets cost 15.
		if (me.points < count * unitPrice) throw err(PAYMENT_NO_MONEY, "You need " + count * unitPrice + " points, you have " + me.points);
		List<User> targets = new ArrayList<>();
		for (User u : users.values()) {
			// A target fits when my interest is "both" or matches its gender, where gender 1
			// counts as male. Blocks in either direction exclude the target.
			boolean fits = me.interestedIn.equals("both") || me.interestedIn.equals(u.gender == 1 ? "male" : "female");
			if (u != me && fits && !me.blacklist.contains(u.id) && !u.blacklist.contains(me.id)) targets.add(u);
		}
		java.util.Collections.shuffle(targets, random);
		targets = page(targets, 0, count);
		pay(me, targets.size() * unitPrice);
		for (User u : targets) {
			Msg m = new Msg();
			m.id = id();
			m.from = me.id;
			m.to = u.id;
			m.time = now();
			m.type = "wink";
			m.text = "";
			messages.add(m);
			deliver(m, me, u);
		}
		return ok().put("balance", balance(me)).put("winkBombResult", json("@count", targets.size(), "@points", targets.size() * unitPrice));
	}

	private String flirtBuzz(Req r, User me) {
		int gender = r.intParam("gender", -1), from = r.intParam("ageFrom", 0), to = r.intParam("ageTo", 0);
		List<Buzz> l = new ArrayList<>();
		for (Buzz b : buzz) {
			User u = users.get(b.userId);
			if (u == me || me.blacklist.contains(u.id) || (gender >= 0 && gender != 3 && u.gender != gender)) continue;
			if (age(u) < from || (to > 0 && age(u) > to)) continue;
			// Buzz for a removed photo is skipped, because the photo element below reads that
			// image's comments.
			if (b.type.equals("buzzAddPhoto") && !images.containsKey(b.imageId)) continue;
			l.add(0, b);
		}
		// Everything is marked seen, not just the page returned.
		me.buzzSeen = now();
		int offset = r.intParam("offset", 0);
		List<Buzz> p = page(l, offset, r.intParam("count", 20));
		// totalCount holds the size of this page, not of all matches, while hasMore tells whether
		// more follow.
		StringBuilder sb = new StringBuilder("<response status=\"ok\"><buzzList hasMore=\"" + (offset + p.size() < l.size())
				+ "\" totalCount=\"" + p.size() + "\">");
		for (Buzz b : p) {
			User u = users.get(b.userId);
			sb.append("<").append(b.type).append(" date=\"").append(date(b.time)).append("\" distance=\"").append(distance(me, u)).append("\"")
					.append(b.status == null ? "" : " status=\"" + esc(b.status) + "\"").append(">").append(userXml(u, me));
			if (b.imageId != 0) sb.append(photoXml("photo", b.imageId, base() + "/img/" + b.imageId + ".png", images.get(b.imageId).comments.size()));
			for (SentGift s : sentGifts) if (s.id == b.sentId) sb.append(giftXml(s, me));
			sb.append("</").append(b.type).append(">");
		}
		return sb.append("</buzzList></response>").toString();
	}
}
