/*
 * Stand-in for the rewards REST API (https://api.example/mobilewsv2), for the tests and the start.
 *
 * It is not the real service: it is a small JDK HttpServer on a loopback port that serves
 * every path NetworkData calls, under the same /mobilewsv2 directory, in the request and answer
 * shapes NetworkData, JSONHelper and the model classes read. Each answer is computed from the
 * request and this server's own data file (stub/api/data.json on the class path): it checks
 * registration codes, passwords and tokens, walks the category tree, filters, sorts and pages
 * products, measures distances to stores and retailers, validates addresses and orders, records
 * orders and takes their points. Product, category and logo images are plain PNGs drawn on request.
 */
package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

	/** Directory the app appends its paths to. */
	private static final String PREFIX = "/mobilewsv2";
	private static final String ROOT_NODE = "-1";

	private static final int EC_OK = 0;
	/** Any other value than 0 fails a login, a version check, a lookup. */
	private static final int EC_FAILED = 1;
	private static final int EC_AUTH = 1000;
	private static final int EC_MISSING_FIELD = 10020;
	private static final int EC_INVALID_ORDER = 50000;
	private static final int EC_POINTS = 50100;
	private static final int EC_MISSING_ITEM = 50300;
	private static final int EC_PO_BOX = 60300;

	private static final String INVALID_ZIP = "Invalid Zip code";
	private static final String UNKNOWN_NUMBER = "Your street number is out of range.";
	private static final String UNKNOWN_STREET = "Unknown street name.";

	/** The keys of a user that the app reads (the password stays here). */
	private static final String[] USER_KEYS = {"login", "points", "fn", "ln", "ph", "addr1", "addr2", "city", "st", "z5", "email", "ve", "ee", "ecertenabled"};
	private static final String[] REGISTRATION_KEYS = {"pid", "vid", "prn", "ppn", "na", "t1", "t2", "h1", "h2"};
	private static final String[] PRODUCT_KEYS = {"id", "nm", "br", "pip", "ispip", "ais", "ats", "aem", "av", "spd"};
	private static final String[] STORE_KEYS = {"stid", "nm", "addr1", "city", "st", "z5", "ph", "hrs"};
	private static final String[] RETAILER_KEYS = {"xid", "sid", "nm", "off", "addr", "dtl", "la", "long"};

	/** The sort orders of the app's sort_array; "st" is a 1-based index into this list. */
	private static final List<Comparator<JSONObject>> SORTS = Arrays.asList(
			Comparator.comparingInt((JSONObject p) -> p.optInt("rank")),
			Comparator.comparingInt((JSONObject p) -> p.optInt("rank")).reversed(),
			Comparator.comparingInt((JSONObject p) -> p.optInt("pip")),
			Comparator.comparingInt((JSONObject p) -> p.optInt("pip")).reversed(),
			Comparator.comparing((JSONObject p) -> p.optString("nm"), String.CASE_INSENSITIVE_ORDER),
			Comparator.comparing((JSONObject p) -> p.optString("nm"), String.CASE_INSENSITIVE_ORDER).reversed());

	private static final Pattern IMAGE_PATH = Pattern.compile("/img/(p|c|logo)/([^/_]+?)(?:-(\\d+))?_(l|t)\\.png");
	private static final Pattern STREET = Pattern.compile("(\\d+[A-Za-z]?)\\s*(.*)");
	private static final Pattern PO_BOX = Pattern.compile("(?i)\\bp\\.?\\s*o\\.?\\s*box\\b");
	private static final Pattern ZIP5 = Pattern.compile("\\b(\\d{5})\\b");

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ApiServer");
		t.setDaemon(true);
		return t;
	});
	private final JSONObject data;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, JSONObject> products = new LinkedHashMap<>();
	private final Map<String, JSONObject> categories = new LinkedHashMap<>();
	private final Map<String, List<String>> children = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<JSONObject> orders = new ArrayList<>();
	private final List<String> shortUrls = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	/** A logged-in user and the time the token runs out. */
	private static final class Session {
		final String login;
		final long expires;

		Session(String login, long expires) {
			this.login = login;
			this.expires = expires;
		}
	}

	/** An answer other than 200, e.g. 401 for an unknown token on the JSON order calls. */
	private static final class StatusException extends Exception {
		final int status;

		StatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	/** One request: form and query parameters, the JSON body if any, and the base URL it reached. */
	private static final class Request {
		final Map<String, String> params = new HashMap<>();
		JSONObject body = new JSONObject();
		String base;

		String param(String key) {
			String value = params.get(key);
			return value == null || value.trim().length() == 0 ? null : value.trim();
		}

		int intParam(String key, int fallback) {
			try {
				return Integer.parseInt(param(key));
			} catch (RuntimeException e) {
				return fallback;
			}
		}

		boolean flag(String key) {
			return "Y".equalsIgnoreCase(param(key));
		}
	}

	private ApiServer(int port) throws IOException, JSONException {
		try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
			if (in == null) {
				throw new IOException("stub/api/data.json is not on the class path");
			}
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray list = data.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			users.put(list.getJSONObject(i).getString("login"), list.getJSONObject(i));
		}
		list = data.getJSONArray("products");
		for (int i = 0; i < list.length(); i++) {
			products.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
		}
		list = data.getJSONArray("categories");
		for (int i = 0; i < list.length(); i++) {
			JSONObject category = list.getJSONObject(i);
			categories.put(category.getString("nid"), category);
			children.computeIfAbsent(category.getString("parent"), k -> new ArrayList<>()).add(category.getString("nid"));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	/**
	 * Loads the data file and starts serving on the given loopback port.
	 * @param port the port, or 0 for a free one
	 * @return the running server; {@link #getBaseURL()} gives the URL to use as the REST directory
	 * @throws IOException if the data file is missing or the port cannot be opened
	 */
	public static ApiServer start(int port) throws IOException {
		try {
			ApiServer server = new ApiServer(port);
			server.http.start();
			return server;
		} catch (JSONException e) {
			throw new IOException("stub/api/data.json does not parse", e);
		}
	}

	/** Stops serving and drops the worker threads. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** @return the REST directory URL, e.g. http://127.0.0.1:40123/mobilewsv2 */
	public String getBaseURL() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
	}

	/**
	 * @param login a user's login
	 * @return the user's current point balance, or -1 for an unknown login
	 */
	public synchronized long getPoints(String login) {
		JSONObject user = users.get(login);
		return user == null ? -1 : user.optLong("points");
	}

	/**
	 * @param login a user's login, or null for all users
	 * @return copies of the orders recorded so far, oldest first: oid, login, tot, itms and the address
	 */
	public synchronized List<JSONObject> getOrders(String login) {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject order : orders) {
			if (login == null || login.equals(order.optString("login"))) {
				try {
					result.add(new JSONObject(order.toString()));
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!path.startsWith(PREFIX + "/")) {
				throw new StatusException(404);
			}
			path = path.substring(PREFIX.length());
			Request request = read(exchange);
			if (path.startsWith("/img/")) {
				send(exchange, 200, "image/png", image(path));
			} else if (path.startsWith("/s/")) {
				exchange.getResponseHeaders().set("Location", shortUrlTarget(path.substring(3)));
				send(exchange, 302, "text/plain", new byte[0]);
			} else {
				JSONObject answer;
				synchronized (this) {
					answer = answer(path, request);
				}
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (StatusException e) {
			send(exchange, e.status, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static Request read(HttpExchange exchange) throws IOException, JSONException {
		Request request = new Request();
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		}
		request.base = "http://" + host + PREFIX;
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// the order calls post a JSON object, the others a form
		if (body.trim().startsWith("{")) {
			request.body = new JSONObject(body);
		} else {
			parseForm(body, request.params);
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.put(key, value);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private JSONObject answer(String path, Request r) throws JSONException, StatusException {
		switch (path) {
		case "/m/a/ver": return versionCheck(r);
		case "/m/a/act": return activate(r);
		case "/m/a/login": return login(r);
		case "/m/a/ml": return loginSSO(r);
		case "/m/a/cr": return condensedRegistration(r);
		case "/m/a/logout": return logout(r);
		case "/m/a/user": return userInfo(r);
		case "/m/a/valid": return userValidation(r);
		case "/m/a/upts": return userPoints(r);
		case "/m/a/subsites": return institutions(r);
		case "/m/m/b": return browse(r);
		case "/m/m/det": return productDetail(r);
		case "/m/m/price": return productPrice(r);
		case "/m/m/img": return productImages(r);
		case "/m/m/revs": return productReviews(r);
		case "/m/m/attrs": return productPart(r, "atrs");
		case "/m/m/ftr": return productPart(r, "fts");
		case "/m/m/desc": return productPart(r, "fd");
		case "/m/m/asa": return stores(r, true);
		case "/m/s/l/zip": return stores(r, false);
		case "/m/s/l/lat": return stores(r, false);
		case "/m/o/va": return validateAddress(r);
		case "/m/o/vo": return validateOrder(r);
		case "/m/o/order": return order(r);
		case "/m/ea/rs/zip": return retailers(r, zipLocation(r.param("zip")));
		case "/m/ea/rs/near": return retailers(r, latLong(r.param("la"), r.param("long")));
		case "/m/ea/rd/detail": return retailerDetail(r);
		case "/m/m/us": return shortUrl(r);
		default: throw new StatusException(404);
		}
	}

	// ------------------------------------------------------------------
	// Session: version, registration, login, user
	// ------------------------------------------------------------------

	private JSONObject versionCheck(Request r) throws JSONException {
		boolean current = "android".equals(r.param("s")) && r.intParam("v", -1) >= data.getInt("minVersion");
		JSONObject ver = ec(current ? EC_OK : EC_FAILED);
		JSONObject motd = data.optJSONObject("motd");
		if (current && motd != null) {
			ver.put("dl", motd.getString("dl")).put("mt", motd.getString("mt"));
		}
		return wrap("ver", ver);
	}

	private JSONObject activate(Request r) throws JSONException {
		JSONObject program = r.param("ak") == null ? null : data.getJSONObject("programs").optJSONObject(r.param("ak"));
		if (program == null) {
			// no pru, pid or vid: the app reports an invalid key
			return wrap("reg", ec(EC_FAILED));
		}
		JSONObject reg = new JSONObject(program, REGISTRATION_KEYS);
		reg.put("pru", r.base + "/img/logo/" + program.getString("pid") + "_l.png");
		return wrap("reg", reg);
	}

	private JSONObject login(Request r) throws JSONException {
		JSONObject program = r.param("ak") == null ? null : data.getJSONObject("programs").optJSONObject(r.param("ak"));
		JSONObject user = r.param("acct") == null ? null : users.get(r.param("acct"));
		boolean ok = program != null && user != null && user.optString("pw").equals(r.param("pw"));
		if (ok && r.param("areaid") != null) {
			ok = false;
			JSONArray fis = data.getJSONObject("institutions").optJSONArray(program.getString("vid"));
			for (int i = 0; fis != null && i < fis.length(); i++) {
				ok |= fis.getJSONObject(i).getString("areaid").equals(r.param("areaid"));
			}
		}
		if (!ok) {
			return wrap("auth", ec(EC_FAILED));
		}
		JSONObject auth = authAnswer(user, latLong(r.param("la"), r.param("long")));
		if (!program.optBoolean("mu", true)) {
			// this program's logins leave the user out: the app asks /m/a/user for it
			auth.remove("mu");
		}
		return wrap("auth", auth);
	}

	/** A new session for the user, answered as the login's "auth" object. */
	private JSONObject authAnswer(JSONObject user, double[] where) throws JSONException {
		String token = new BigInteger(130, random).toString(32);
		long expires = System.currentTimeMillis() + data.getLong("sessionHours") * 3600000L;
		sessions.put(token, new Session(user.getString("login"), expires));
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));

		JSONObject auth = ec(EC_OK);
		auth.put("at", token);
		auth.put("eo", rfc3339.format(new Date(expires)));
		auth.put("ee", user.optBoolean("ee"));
		auth.put("ecertenabled", user.optBoolean("ecertenabled"));
		auth.put("ie", user.optBoolean("ve") ? "false" : "true");
		auth.put("mu", new JSONObject(user, USER_KEYS));
		if (user.optBoolean("ee")) {
			// the earn offer nearest to where the user is, else to the user's zip
			JSONObject nearest = null;
			double best = Double.MAX_VALUE;
			double[] from = where != null ? where : zipLocation(user.optString("z5"));
			JSONArray retailers = data.getJSONArray("retailers");
			for (int i = 0; from != null && i < retailers.length(); i++) {
				double miles = miles(from, retailers.getJSONObject(i));
				if (miles < best) {
					best = miles;
					nearest = retailers.getJSONObject(i);
				}
			}
			if (nearest != null) {
				JSONObject earn = new JSONObject(nearest, new String[] {"nm", "addr", "off", "sid", "xid", "la", "long"});
				earn.put("dist", formatMiles(best));
				auth.put("eauth", earn);
			}
		}
		return auth;
	}

	private JSONObject loginSSO(Request r) throws JSONException {
		String member = r.param("token") == null ? null : data.getJSONObject("sso").optString(r.param("token"), null);
		if (member == null) {
			return wrap("sur", ec(EC_FAILED));
		}
		JSONObject sur = ec(EC_OK);
		if (users.containsKey(member)) {
			sur.put("auth", authAnswer(users.get(member), null));
		} else {
			// known to the single sign-on, not registered yet
			sur.put("cra", true);
			sur.put("rp", new JSONObject().put("val", member));
		}
		return wrap("sur", sur);
	}

	private JSONObject condensedRegistration(Request r) throws JSONException {
		String member = r.param("mid");
		boolean known = false;
		JSONObject sso = data.getJSONObject("sso");
		for (Iterator<String> it = sso.keys(); it.hasNext();) {
			known |= sso.getString(it.next()).equals(member);
		}
		if (!known || users.containsKey(member) || r.param("emrc") == null) {
			return wrap("sur", ec(EC_FAILED));
		}
		JSONObject user = new JSONObject();
		user.put("login", member);
		user.put("points", 0);
		user.put("email", r.param("emrc"));
		user.put("ve", true);
		users.put(member, user);
		return wrap("sur", ec(EC_OK));
	}

	private JSONObject logout(Request r) throws JSONException {
		boolean known = r.param("at") != null && sessions.remove(r.param("at")) != null;
		return wrap("auth", ec(known ? EC_OK : EC_AUTH));
	}

	/**
	 * @param token the request's "at"
	 * @return the token's user, or null when the token is missing, unknown or out of date
	 */
	private JSONObject user(String token) {
		Session session = token == null ? null : sessions.get(token);
		if (session == null || session.expires < System.currentTimeMillis()) {
			return null;
		}
		return users.get(session.login);
	}

	private JSONObject userInfo(Request r) throws JSONException {
		JSONObject user = user(r.param("at"));
		if (user == null) {
			return wrap("user", ec(EC_AUTH));
		}
		return wrap("user", new JSONObject(user, USER_KEYS).put("ec", EC_OK));
	}

	private JSONObject userValidation(Request r) throws JSONException {
		JSONObject user = user(r.param("at"));
		if (user == null) {
			return wrap("user", ec(EC_AUTH));
		}
		return wrap("user", ec(EC_OK).put("login", user.getString("login")));
	}

	private JSONObject userPoints(Request r) throws JSONException {
		JSONObject user = user(r.param("at"));
		if (user == null) {
			return wrap("user", ec(EC_AUTH));
		}
		return wrap("user", ec(EC_OK).put("points", user.getLong("points")));
	}

	private JSONObject institutions(Request r) throws JSONException {
		JSONArray fis = r.param("id") == null ? null : data.getJSONObject("institutions").optJSONArray(r.param("id"));
		return wrap("subsites", new JSONObject().put("fi", fis == null ? new JSONArray() : fis));
	}

	// ------------------------------------------------------------------
	// Catalog
	// ------------------------------------------------------------------

	private JSONObject browse(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("sr", ec(EC_AUTH));
		}
		String nid = r.param("nid") == null ? ROOT_NODE : r.param("nid");
		String keyword = r.param("kw");
		List<String> subcategories = children.get(nid);
		JSONObject sr = ec(EC_OK);

		if (subcategories != null) {
			// a category level, of a keyword search too (its categories that hold matches, which
			// Browse saves the keyword on): only "pcats", no "prds" key at all
			JSONArray pcats = new JSONArray();
			for (String child : subcategories) {
				int count = matching(child, keyword, r).size();
				if (count > 0) {
					JSONObject category = new JSONObject(categories.get(child), new String[] {"nid", "nm"});
					category.put("cnt", count);
					category.put("iu", r.base + "/img/c/" + child + "_t.png");
					pcats.put(category);
				}
			}
			sr.put("tr", pcats.length());
			sr.put("pcats", pcats);
			return wrap("sr", sr);
		}

		List<JSONObject> found = matching(nid, keyword, r);
		int sort = r.intParam("st", 1);
		found.sort(SORTS.get(sort >= 1 && sort <= SORTS.size() ? sort - 1 : 0));
		int perPage = Math.max(1, r.intParam("nbr", 20));
		int from = (Math.max(1, r.intParam("page", 1)) - 1) * perPage;
		JSONArray prds = new JSONArray();
		for (int i = from; i < found.size() && i < from + perPage; i++) {
			prds.put(productJSON(found.get(i), r.base));
		}
		JSONArray sortTypes = new JSONArray();
		for (int i = 1; i <= SORTS.size(); i++) {
			sortTypes.put(i);
		}
		sr.put("tr", found.size());
		sr.put("prds", prds);
		sr.put("availsrttypes", sortTypes);
		return wrap("sr", sr);
	}

	/** The products under a node that pass the request's in-store / e-delivery filters and every keyword word. */
	private List<JSONObject> matching(String nid, String keyword, Request r) {
		String[] words = keyword == null ? new String[0] : keyword.toLowerCase(Locale.US).split("\\s+");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject product : products.values()) {
			if (!isUnder(product.optString("cat"), nid)
					|| r.flag("iso") && !product.optBoolean("ais")
					|| r.flag("edel") && !product.optBoolean("aem")) {
				continue;
			}
			String text = (product.optString("nm") + " " + product.optString("br") + " " + product.optString("spd") + " "
					+ product.optString("fd").replaceAll("<[^>]*>", " ")).toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(product);
			}
		}
		return found;
	}

	private boolean isUnder(String nid, String ancestor) {
		for (String at = nid; at != null; at = categories.containsKey(at) ? categories.get(at).optString("parent") : null) {
			if (at.equals(ancestor)) {
				return true;
			}
		}
		return false;
	}

	/** A product as the browse list and the detail call send it. */
	private JSONObject productJSON(JSONObject product, String base) throws JSONException {
		JSONObject json = new JSONObject(product, PRODUCT_KEYS);
		String id = product.getString("id");
		JSONArray reviews = product.getJSONArray("rvs");
		double sum = 0;
		for (int i = 0; i < reviews.length(); i++) {
			sum += reviews.getJSONObject(i).getInt("rt");
		}
		json.put("ar", reviews.length() == 0 ? 0 : Math.round(sum * 10 / reviews.length()) / 10.0);
		json.put("hr", reviews.length() > 0);
		json.put("hat", product.getJSONArray("atrs").length() > 0);
		json.put("hf", product.getJSONArray("fts").length() > 0);
		json.put("hpi", product.optInt("imgs") > 0);
		json.put("hv", false);
		json.put("scat", categories.get(product.getString("cat")).getString("nm"));
		json.put("iu", base + "/img/p/" + id + "-1_l.png");
		json.put("idu", base + "/p?pid=" + id);
		return json;
	}

	/** The product the request's pid names, by id or by barcode; null if none. */
	private JSONObject product(Request r) {
		String pid = r.param("pid");
		if (pid == null) {
			return null;
		}
		if (products.containsKey(pid)) {
			return products.get(pid);
		}
		for (JSONObject product : products.values()) {
			if (pid.equals(product.optString("upc"))) {
				return product;
			}
		}
		return null;
	}

	private JSONObject productDetail(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("prd", ec(EC_AUTH));
		}
		JSONObject product = product(r);
		if (product == null) {
			return wrap("prd", ec(EC_FAILED));
		}
		JSONObject prd = productJSON(product, r.base).put("ec", EC_OK);
		double[] where = latLong(r.param("lat"), r.param("long"));
		if (where != null) {
			// the nearest store in range that has it
			List<String> pid = Arrays.asList(product.getString("id"));
			for (JSONObject store : storesNear(where, data.getDouble("storeRadius"))) {
				if (containsAll(store.getJSONArray("stock"), pid)) {
					prd.put("str", storeJSON(store, where, pid));
					break;
				}
			}
		}
		return wrap("prd", prd);
	}

	private JSONObject productPrice(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("prd", ec(EC_AUTH));
		}
		JSONObject product = product(r);
		if (product == null) {
			return wrap("prd", ec(EC_FAILED));
		}
		return wrap("prd", new JSONObject(product, new String[] {"id", "pip", "ispip", "av"}).put("ec", EC_OK));
	}

	private JSONObject productImages(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("prd", ec(EC_AUTH));
		}
		JSONObject product = product(r);
		if (product == null) {
			return wrap("prd", ec(EC_FAILED));
		}
		JSONArray images = new JSONArray();
		for (int n = 1; n <= product.optInt("imgs"); n++) {
			String path = r.base + "/img/p/" + product.getString("id") + "-" + n;
			images.put(new JSONObject().put("liu", path + "_l.png").put("tniu", path + "_t.png"));
		}
		return wrap("prd", ec(EC_OK).put("pimgs", images));
	}

	private JSONObject productReviews(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("prd", ec(EC_AUTH));
		}
		JSONObject product = product(r);
		if (product == null) {
			return wrap("prd", ec(EC_FAILED));
		}
		JSONArray all = product.getJSONArray("rvs");
		int first = Math.max(0, r.intParam("currIdx", 0));
		int last = Math.min(all.length(), first + Math.max(1, r.intParam("nbr", 8))) - 1;
		JSONArray page = new JSONArray();
		for (int i = first; i <= last; i++) {
			page.put(all.getJSONObject(i));
		}
		JSONObject prd = ec(EC_OK);
		prd.put("fri", first);
		prd.put("lri", Math.max(last, first - 1));
		prd.put("trs", all.length());
		prd.put("rvs", page);
		return wrap("prd", prd);
	}

	/** Attributes (atrs), features (fts) or the description (fd) of a product. */
	private JSONObject productPart(Request r, String key) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("prd", ec(EC_AUTH));
		}
		JSONObject product = product(r);
		if (product == null) {
			return wrap("prd", ec(EC_FAILED));
		}
		return wrap("prd", ec(EC_OK).put(key, product.get(key)));
	}

	private JSONObject shortUrl(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("sur", ec(EC_AUTH));
		}
		String url = r.param("url");
		if (url == null) {
			return wrap("sur", ec(EC_FAILED));
		}
		if (!shortUrls.contains(url)) {
			shortUrls.add(url);
		}
		String code = Integer.toString(shortUrls.indexOf(url) + 1, 36);
		return wrap("sur", ec(EC_OK).put("su", r.base + "/s/" + code));
	}

	private synchronized String shortUrlTarget(String code) throws StatusException {
		try {
			return shortUrls.get(Integer.parseInt(code, 36) - 1);
		} catch (RuntimeException e) {
			throw new StatusException(404);
		}
	}

	// ------------------------------------------------------------------
	// Places: stores, retailers, distances
	// ------------------------------------------------------------------

	private JSONObject stores(Request r, boolean withStock) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("sr", ec(EC_AUTH));
		}
		double[] where = r.param("addr") != null ? zipLocation(r.param("addr")) : latLong(r.param("lat"), r.param("long"));
		List<String> pids = withStock && r.param("pid") != null ? Arrays.asList(r.param("pid").split("\\s*,\\s*")) : null;
		JSONArray strs = new JSONArray();
		if (where != null) {
			for (JSONObject store : storesNear(where, r.intParam("dist", 25))) {
				strs.put(storeJSON(store, where, pids));
			}
		}
		// tr must be the length of strs: the app reads exactly tr stores
		return wrap("sr", ec(EC_OK).put("tr", strs.length()).put("strs", strs));
	}

	/** The stores within the radius, nearest first. */
	private List<JSONObject> storesNear(double[] where, double radius) throws JSONException {
		List<JSONObject> near = new ArrayList<>();
		JSONArray stores = data.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			if (miles(where, stores.getJSONObject(i)) <= radius) {
				near.add(stores.getJSONObject(i));
			}
		}
		near.sort(Comparator.comparingDouble((JSONObject s) -> miles(where, s)));
		return near;
	}

	/** A store with its distance and, when product ids were asked about, those it has in stock. */
	private static JSONObject storeJSON(JSONObject store, double[] where, List<String> pids) throws JSONException {
		JSONObject json = new JSONObject(store, STORE_KEYS);
		json.put("la", String.valueOf(store.getDouble("la")));
		json.put("long", String.valueOf(store.getDouble("long")));
		json.put("dist", formatMiles(miles(where, store)));
		if (pids != null) {
			JSONArray skus = new JSONArray();
			for (String pid : pids) {
				if (containsAll(store.getJSONArray("stock"), Arrays.asList(pid))) {
					skus.put(pid);
				}
			}
			json.put("skus", skus);
		}
		return json;
	}

	private JSONObject retailers(Request r, double[] where) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("rsr", ec(EC_AUTH));
		}
		String keyword = r.param("kw") == null ? null : r.param("kw").toLowerCase(Locale.US);
		List<JSONObject> found = new ArrayList<>();
		JSONArray retailers = data.getJSONArray("retailers");
		for (int i = 0; where != null && i < retailers.length(); i++) {
			JSONObject retailer = retailers.getJSONObject(i);
			String text = (retailer.optString("nm") + " " + retailer.optString("off")).toLowerCase(Locale.US);
			if (miles(where, retailer) <= data.getDouble("retailRadius") && (keyword == null || text.contains(keyword))) {
				found.add(retailer);
			}
		}
		found.sort(Comparator.comparingDouble((JSONObject s) -> miles(where, s)));
		int perPage = data.getInt("retailPageSize");
		int from = (Math.max(1, r.intParam("pg", 1)) - 1) * perPage;
		JSONArray srd = new JSONArray();
		for (int i = from; i < found.size() && i < from + perPage; i++) {
			srd.put(new JSONObject(found.get(i), RETAILER_KEYS).put("dist", formatMiles(miles(where, found.get(i)))));
		}
		JSONObject rsr = ec(EC_OK);
		rsr.put("srd", srd);
		rsr.put("ipp", perPage);
		rsr.put("tm", found.size());
		rsr.put("tp", (found.size() + perPage - 1) / perPage);
		return wrap("rsr", rsr);
	}

	private JSONObject retailerDetail(Request r) throws JSONException {
		if (user(r.param("at")) == null) {
			return wrap("rdr", ec(EC_AUTH));
		}
		JSONArray retailers = data.getJSONArray("retailers");
		for (int i = 0; i < retailers.length(); i++) {
			JSONObject retailer = retailers.getJSONObject(i);
			if (retailer.getString("xid").equals(r.param("xid")) && retailer.getString("sid").equals(r.param("stid"))) {
				return wrap("rdr", ec(EC_OK).put("rd", new JSONObject(retailer, RETAILER_KEYS)));
			}
		}
		return wrap("rdr", ec(EC_FAILED));
	}

	/** The centroid of the first 5-digit zip in the text, or null. */
	private double[] zipLocation(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = ZIP5.matcher(text);
		JSONObject zip = m.find() ? data.optJSONObject("zips").optJSONObject(m.group(1)) : null;
		return zip == null ? null : new double[] {zip.optDouble("la"), zip.optDouble("long")};
	}

	private static double[] latLong(String lat, String lng) {
		try {
			return new double[] {Double.parseDouble(lat), Double.parseDouble(lng)};
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in miles from a point to a place with "la" and "long". */
	private static double miles(double[] from, JSONObject place) {
		double lat1 = Math.toRadians(from[0]);
		double lat2 = Math.toRadians(place.optDouble("la"));
		double dLat = lat2 - lat1;
		double dLong = Math.toRadians(place.optDouble("long") - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLong / 2) * Math.sin(dLong / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String formatMiles(double miles) {
		return String.format(Locale.US, "%.1f", miles);
	}

	private static boolean containsAll(JSONArray list, List<String> values) {
		for (String value : values) {
			boolean found = false;
			for (int i = 0; i < list.length(); i++) {
				found |= value.equals(list.optString(i));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------
	// Checkout
	// ------------------------------------------------------------------

	private JSONObject validateAddress(Request r) throws JSONException, StatusException {
		JSONObject ord = r.body.optJSONObject("ord") == null ? new JSONObject() : r.body.optJSONObject("ord");
		if (user(ord.optString("at", null)) == null) {
			throw new StatusException(401);
		}
		JSONObject out = new JSONObject(ord, new String[] {"addr1", "addr2", "city", "st", "z5"}).put("ec", EC_OK);
		JSONObject zip = data.getJSONObject("zips").optJSONObject(ord.optString("z5").trim());
		String street = ord.optString("addr1").trim().replaceAll("\\s+", " ");
		Matcher number = STREET.matcher(street);
		List<String> fixes = new ArrayList<>();
		String val;
		if (zip == null) {
			val = INVALID_ZIP;
		} else if (!number.matches()) {
			val = UNKNOWN_NUMBER;
		} else if (number.group(2).length() == 0) {
			val = UNKNOWN_STREET;
		} else {
			if (!street.equals(ord.optString("addr1"))) {
				fixes.add("addr1");
				out.put("addr1", street);
			}
			if (!zip.getString("city").equalsIgnoreCase(ord.optString("city").trim())) {
				fixes.add("city");
				out.put("city", zip.getString("city"));
			}
			if (!zip.getString("st").equalsIgnoreCase(ord.optString("st").trim())) {
				fixes.add("state");
				out.put("st", zip.getString("st"));
			}
			if (!ord.optString("z5").trim().equals(ord.optString("z5"))) {
				fixes.add("zip5");
				out.put("z5", ord.optString("z5").trim());
			}
			val = fixes.isEmpty() ? "Address verified." : "Address corrected.";
		}
		out.put("fix", String.join(",", fixes));
		out.put("val", val);
		return wrap("ord", out);
	}

	private JSONObject validateOrder(Request r) throws JSONException {
		JSONObject ord = r.body.optJSONObject("ord") == null ? new JSONObject() : r.body.optJSONObject("ord");
		JSONObject user = user(ord.optString("at", null));
		if (user == null) {
			return wrap("ord", ec(EC_AUTH));
		}
		JSONObject out = new JSONObject();
		out.put("ec", checkOrder(ord, user, out));
		return wrap("ord", out);
	}

	private JSONObject order(Request r) throws JSONException, StatusException {
		JSONObject ord = r.body.optJSONObject("ord") == null ? new JSONObject() : r.body.optJSONObject("ord");
		JSONObject user = user(ord.optString("at", null));
		if (user == null) {
			throw new StatusException(401);
		}
		JSONObject out = new JSONObject();
		int ec = checkOrder(ord, user, out);
		// a total from an earlier validation that no longer matches means the prices changed since
		if (ec == EC_OK && ord.optLong("tot") != 0 && ord.optLong("tot") != out.getLong("tot")) {
			ec = EC_INVALID_ORDER;
		}
		out.put("ec", ec);
		if (ec == EC_OK) {
			String oid = "B2S" + (100001 + orders.size());
			user.put("points", user.getLong("points") - out.getLong("tot"));
			JSONObject record = new JSONObject(ord, new String[] {"fn", "ln", "addr1", "addr2", "city", "st", "z5", "email", "ph", "itms"});
			record.put("oid", oid);
			record.put("login", user.getString("login"));
			record.put("tot", out.getLong("tot"));
			orders.add(record);
			out.put("oid", oid);
		}
		return wrap("ord", out);
	}

	/**
	 * Checks an order against the data and the user's points, and puts the current total (tot),
	 * discount (dis) and per-item prices and availability (itms) into the answer.
	 * @return the order error code, EC_OK when it can be placed
	 */
	private int checkOrder(JSONObject ord, JSONObject user, JSONObject out) throws JSONException {
		JSONArray items = ord.optJSONArray("itms");
		if (items == null && ord.optJSONObject("itms") != null) {
			items = new JSONArray().put(ord.getJSONObject("itms"));
		}
		if (items == null || items.length() == 0 || isBlank(ord, "fn") || isBlank(ord, "ln")) {
			return EC_MISSING_FIELD;
		}
		long total = 0;
		boolean shipped = false;
		boolean electronic = false;
		boolean missing = false;
		JSONArray itms = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject product = products.get(item.optString("pid"));
			int quantity = item.optInt("qty", 1);
			if (product == null || quantity < 1) {
				return EC_INVALID_ORDER;
			}
			String method = item.optString("shpmd", "STANDARD");
			boolean inStore = "INSTORE".equals(method);
			boolean availableInStore = product.optBoolean("ais");
			if (inStore) {
				availableInStore &= stocks(item.optString("stid"), product.getString("id"));
			}
			boolean available = "ECARD".equals(method) ? product.optBoolean("aem") : inStore ? availableInStore : product.optBoolean("ats");
			missing |= !available;
			shipped |= "STANDARD".equals(method);
			electronic |= "ECARD".equals(method);
			int price = inStore ? product.getInt("ispip") : product.getInt("pip");
			total += (long) quantity * price;

			// a pickup line is priced in-store: the app reads its pip (price) as the in-store price
			JSONObject line = new JSONObject(product, new String[] {"ats", "aem"});
			line.put("pid", product.getString("id"));
			line.put("pip", price);
			line.put("pts", price);
			line.put("ais", availableInStore);
			itms.put(line);
		}
		out.put("tot", total);
		out.put("dis", 0);
		out.put("itms", itms);
		if (shipped && (isBlank(ord, "addr1") || isBlank(ord, "city") || isBlank(ord, "st") || isBlank(ord, "z5"))
				|| electronic && isBlank(ord, "email")) {
			return EC_MISSING_FIELD;
		}
		if (shipped && PO_BOX.matcher(ord.optString("addr1") + " " + ord.optString("addr2")).find()) {
			return EC_PO_BOX;
		}
		if (missing) {
			return EC_MISSING_ITEM;
		}
		if (total > user.optLong("points")) {
			return EC_POINTS;
		}
		return EC_OK;
	}

	private boolean stocks(String storeId, String productId) throws JSONException {
		JSONArray stores = data.getJSONArray("stores");
		for (int i = 0; i < stores.length(); i++) {
			if (stores.getJSONObject(i).getString("stid").equals(storeId)) {
				return containsAll(stores.getJSONObject(i).getJSONArray("stock"), Arrays.asList(productId));
			}
		}
		return false;
	}

	private static boolean isBlank(JSONObject json, String key) {
		return json.optString(key).trim().length() == 0;
	}

	// ------------------------------------------------------------------
	// JSON and images
	// ------------------------------------------------------------------

	private static JSONObject ec(int code) throws JSONException {
		return new JSONObject().put("ec", code);
	}

	private static JSONObject wrap(String key, JSONObject inner) throws JSONException {
		return new JSONObject().put(key, inner);
	}

	/** A plain PNG for /img/{p|c|logo}/{id}[-{n}]_{l|t}.png, in the colour of that product, category or program. */
	private synchronized byte[] image(String path) throws StatusException, IOException, JSONException {
		Matcher m = IMAGE_PATH.matcher(path);
		if (!m.matches()) {
			throw new StatusException(404);
		}
		String kind = m.group(1);
		int n = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
		JSONObject owner = null;
		if ("p".equals(kind)) {
			owner = products.get(m.group(2));
			owner = owner != null && n >= 1 && n <= owner.optInt("imgs") ? owner : null;
		} else if ("c".equals(kind)) {
			owner = categories.get(m.group(2));
		} else {
			JSONObject programs = data.getJSONObject("programs");
			for (Iterator<String> it = programs.keys(); it.hasNext();) {
				JSONObject program = programs.getJSONObject(it.next());
				owner = program.getString("pid").equals(m.group(2)) ? program : owner;
			}
		}
		if (owner == null) {
			throw new StatusException(404);
		}
		int size = "l".equals(m.group(4)) ? 300 : 80;
		int rgb = Integer.parseInt(owner.optString("col", "#808080").substring(1), 16);
		// later images of a product are a shade darker
		double shade = Math.pow(0.8, n - 1);
		rgb = (int) ((rgb >> 16 & 0xff) * shade) << 16 | (int) ((rgb >> 8 & 0xff) * shade) << 8 | (int) ((rgb & 0xff) * shade);
		return png("logo".equals(kind) ? size * 3 : size, size, rgb);
	}

	/** An RGB PNG of one colour with a darker border. */
	private static byte[] png(int width, int height, int rgb) throws IOException {
		int border = Math.max(2, height / 12);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
			byte[] row = new byte[1 + width * 3];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					boolean edge = x < border || y < border || x >= width - border || y >= height - border;
					int c = edge ? (rgb >> 1) & 0x7f7f7f : rgb;
					row[1 + x * 3] = (byte) (c >> 16);
					row[2 + x * 3] = (byte) (c >> 8);
					row[3 + x * 3] = (byte) c;
				}
				deflater.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream headerData = new DataOutputStream(header);
		headerData.writeInt(width);
		headerData.writeInt(height);
		// 8 bits a channel, truecolour, deflate, no filter, no interlace
		headerData.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
		DataOutputStream stream = new DataOutputStream(out);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(content);
		stream.writeInt(content.length);
		stream.write(name);
		stream.write(content);
		stream.writeInt((int) crc.getValue());
	}
}
