/*
 * Stand-in for the Marketo web services that the ZenleDor driver calls, for tests and for the README's
 * start command. It listens on the loopback interface only and answers:
 *  - the identity service: /identity/oauth/token (OAuth 2 client credentials);
 *  - the REST API: /rest/v1/... (lead database) and /rest/asset/v1/... (assets);
 *  - the bulk API: /bulk/v1/... (imports and export jobs);
 *  - the SOAP API: POST /soap/mktows/<version> (the SOAPEndpoint URL).
 * Records live in memory, seeded with a few of each kind (MarketoSeed.java); reads filter and page,
 * writes change the store, errors come back as the API sends them: HTTP 200 with success:false and
 * errors[{code,message}] for REST and bulk, a SOAP Fault for SOAP. MarketoLeadApi.java holds the
 * rest/v1 endpoints, MarketoAssets.java the asset and bulk endpoints, MarketoSoapService.java the SOAP
 * operations; this file holds the server, the token check, the test hooks, the request and answer
 * plumbing and the store with the operations the three sides share.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarketoServer {
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	final String clientId, clientSecret, soapUserId, soapEncryptionKey;
	private HttpServer http;
	final Map<String, Long> tokens = new HashMap<>();
	long tokenLifetimeMs = 3600 * 1000L;
	final List<Failure> failures = new ArrayList<>();
	int statusPolls = 1;
	private int requestCount = 0;

	// the store
	final List<JsonObject> leadFields = new ArrayList<>();
	final List<JsonObject> leads = new ArrayList<>();
	final List<JsonObject> lists = new ArrayList<>();
	final Map<Long, Set<Long>> listMembers = new HashMap<>();
	final List<JsonObject> memberFields = new ArrayList<>();
	final List<JsonObject> members = new ArrayList<>();
	final List<JsonObject> activityTypes = new ArrayList<>();
	final List<JsonObject> activities = new ArrayList<>();
	final Map<String, ObjType> crm = new LinkedHashMap<>();
	final Map<String, ObjType> customObjects = new LinkedHashMap<>();
	final Map<String, List<JsonObject>> assets = new LinkedHashMap<>();
	final Map<String, List<JsonObject>> folderTokens = new HashMap<>();
	final List<JsonObject> tagTypes = new ArrayList<>();
	long nextLeadId = 1, nextActivityId = 1, nextAssetId = 5000, nextMemberId = 1, nextGuid = 1;

	final MarketoAssets assetApi = new MarketoAssets(this);
	final MarketoSoapService soapApi = new MarketoSoapService(this);
	final MarketoLeadApi leadApi = new MarketoLeadApi(this);

	MarketoServer(String clientId, String clientSecret, String soapUserId, String soapEncryptionKey) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.soapUserId = soapUserId;
		this.soapEncryptionKey = soapEncryptionKey;
		MarketoSeed.seed(this);
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static MarketoServer start(int port, String clientId, String clientSecret) throws IOException {
		return start(port, clientId, clientSecret, null, null);
	}

	/** Starts a server that also answers SOAP calls signed for soapUserId with soapEncryptionKey. */
	public static MarketoServer start(int port, String clientId, String clientSecret, String soapUserId, String soapEncryptionKey) throws IOException {
		MarketoServer s = new MarketoServer(clientId, clientSecret, soapUserId, soapEncryptionKey);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "MarketoServer");
			t.setDaemon(true);
			return t;
		}));
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments: port clientId clientSecret [soapUserId soapEncryptionKey]. */
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: MarketoServer port clientId clientSecret [soapUserId soapEncryptionKey]");
			System.exit(2);
		}
		MarketoServer s = start(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		String base = "http://127.0.0.1:" + s.getPort();
		System.out.println("Marketo stand-in listening: RESTEndpoint=" + base + "/rest  SOAPEndpoint=" + base + "/soap/mktows/2_9");
	}

	// ---------------------------------------------------------------- test hooks

	/**
	 * The next `times` calls whose path ends with `path` (or, for SOAP, whose operation is `path`;
	 * "soap" and "*" match any call) fail with `code`: REST/bulk answer success:false with that code,
	 * SOAP answers a Fault with that code, the identity service answers HTTP 401.
	 */
	public synchronized void failNext(String path, String code, int times) {
		failNext(path, code, null, times);
	}

	public synchronized void failNext(String path, String code, String message, int times) {
		failures.add(new Failure(path, code, message == null ? errorMessage(code) : message, times));
	}

	/** Every token issued so far is refused from now on (601). */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	/** Lifetime of the tokens issued from now on; expires_in reports it less one second. */
	public synchronized void setTokenLifetime(int seconds) {
		tokenLifetimeMs = seconds * 1000L;
	}

	/** Status calls before a bulk import batch is Complete or an enqueued export is Completed (default 1). */
	public synchronized void setStatusPolls(int polls) {
		statusPolls = Math.max(1, polls);
	}

	static String errorMessage(String code) {
		switch (code) {
			case "601": return "Access token invalid";
			case "602": return "Access token expired";
			case "604": return "Request timed out";
			case "606": return "Max rate limit '100' exceeded with in '20' secs";
			case "607": return "Daily quota reached";
			case "608": return "API Temporarily Unavailable";
			case "610": return "Requested resource not found";
			case "611": return "System error";
			case "615": return "Concurrent access limit reached";
			case "1018": return "CRM Enabled";
			case "1029": return "Too many jobs in queue";
			case "10001": return "Internal error";
			case "20014": return "Authentication failed";
			case "20023": return "Request limit exceeded";
			default: return "Error " + code;
		}
	}

	synchronized Failure takeFailure(String path, String soapOperation) {
		for (Failure f : failures) {
			boolean hit = f.path.equals("*") || path.endsWith(f.path)
					|| (soapOperation != null && (f.path.equalsIgnoreCase("soap") || f.path.equals(soapOperation)));
			if (hit) {
				if (--f.times <= 0)
					failures.remove(f);
				return f;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static class Failure {
		final String path, code, message;
		int times;

		Failure(String path, String code, String message, int times) {
			this.path = path;
			this.code = code;
			this.message = message;
			this.times = times;
		}
	}

	/** An error the API answers with success:false. */
	static class ApiError extends RuntimeException {
		final String code;

		ApiError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class Answer {
		int status = 200;
		String type = "application/json;charset=UTF-8";
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Answer(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** One request: query, form and multipart fields in params, a JSON body in json, file parts in files. */
	static class Req {
		String method, path, body = "";
		byte[] raw;
		Headers headers;
		final Map<String, List<String>> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		JsonObject json;
		boolean badJson;
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		/** A query/form/multipart field, else a top-level JSON member (arrays joined with commas). */
		String p(String name) {
			List<String> v = params.get(name);
			if (v != null && !v.isEmpty())
				return v.get(0);
			if (json == null)
				return null;
			for (String k : json.keySet()) {
				if (!k.equalsIgnoreCase(name))
					continue;
				JsonElement e = json.get(k);
				if (e.isJsonNull())
					return null;
				if (e.isJsonPrimitive())
					return e.getAsString();
				if (e.isJsonArray()) {
					StringBuilder sb = new StringBuilder();
					for (JsonElement x : e.getAsJsonArray())
						sb.append(sb.length() > 0 ? "," : "").append(x.isJsonPrimitive() ? x.getAsString() : x.toString());
					return sb.toString();
				}
				return e.toString();
			}
			return null;
		}

		List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<>() : v;
		}

		void add(String name, String value) {
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}

		/** The method after the _method override (POST ...?_method=GET reads). */
		String effectiveMethod() {
			String m = p("_method");
			return m == null ? method : m.toUpperCase();
		}

		boolean isRead() {
			return effectiveMethod().equals("GET");
		}

		boolean isDelete() {
			return effectiveMethod().equals("DELETE");
		}

		JsonArray input() {
			if (json != null && json.has("input") && json.get("input").isJsonArray())
				return json.getAsJsonArray("input");
			return new JsonArray();
		}

		String file(String name) {
			byte[] b = files.get(name);
			return b == null ? null : new String(b, StandardCharsets.UTF_8);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		try {
			Req r = readRequest(ex);
			a = route(r);
		} catch (Throwable t) {
			a = new Answer(500, "text/plain", "Stand-in failure: " + t);
		}
		for (Map.Entry<String, String> h : a.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", a.type);
		ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(a.body);
		}
	}

	static Req readRequest(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod().toUpperCase();
		r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
		r.headers = ex.getRequestHeaders();
		r.raw = ex.getRequestBody().readAllBytes();
		r.body = new String(r.raw, StandardCharsets.UTF_8);
		parseForm(ex.getRequestURI().getRawQuery(), r, true);
		String ct = String.valueOf(r.headers.getFirst("Content-Type")).toLowerCase();
		String t = r.body.trim();
		if (ct.contains("multipart/")) {
			parseMultipart(r, r.headers.getFirst("Content-Type"));
		} else if (t.startsWith("{")) {
			try {
				r.json = JsonParser.parseString(t).getAsJsonObject();
			} catch (RuntimeException e) {
				r.badJson = true;
			}
		} else if (t.length() > 0 && !t.startsWith("<")) {
			// a form body decodes as a form: '+' is a space
			parseForm(r.body, r, true);
		}
		return r;
	}

	static void parseForm(String s, Req r, boolean plusIsSpace) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			r.add(decode(k, plusIsSpace), decode(v, plusIsSpace));
		}
	}

	/** %XX decoding that leaves malformed escapes as they are. */
	static String decode(String s, boolean plusIsSpace) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				out.write(' ');
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	static void parseMultipart(Req r, String contentType) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!bm.find())
			return;
		String all = new String(r.raw, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
			if (part.startsWith("--"))
				continue;
			if (part.startsWith("\r\n"))
				part = part.substring(2);
			String sep = part.contains("\r\n\r\n") ? "\r\n\r\n" : "\n\n";
			int h = part.indexOf(sep);
			if (h < 0)
				continue;
			String head = part.substring(0, h);
			String content = part.substring(h + sep.length());
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			else if (content.endsWith("\n"))
				content = content.substring(0, content.length() - 1);
			Matcher nm = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
			Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!nm.find())
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fm.find()) {
				r.files.put(nm.group(1).toLowerCase(), bytes);
				r.fileNames.put(nm.group(1).toLowerCase(), fm.group(1));
			} else {
				r.add(nm.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	synchronized Answer route(Req r) {
		String path = r.path;
		if (path.equals("/identity/oauth/token")) {
			Failure f = takeFailure(path, null);
			if (f != null)
				return new Answer(401, "application/json;charset=UTF-8", "{\"error\":\"unauthorized\",\"error_description\":\"" + f.message + "\"}");
			return token(r);
		}
		if (path.startsWith("/soap/mktows"))
			return soapApi.handle(r);
		if (!path.startsWith("/rest/") && !path.startsWith("/bulk/"))
			return new Answer(404, "text/plain", "Not found: " + path);
		// Limit errors such as 606, 607 and 615 come only from failures queued with failNext.
		// Unlike Marketo, this stub counts no call rate, daily quota or concurrent calls, and
		// route is synchronized, so requests run one at a time.
		Failure f = takeFailure(path, null);
		if (f != null)
			return error(f.code, f.message);
		String auth = r.headers.getFirst("Authorization");
		String tok = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : r.p("access_token");
		if (tok == null || tok.isEmpty())
			return error("600", "Access token not specified");
		Long expiry = tokens.get(tok);
		// An expired token gets 601 here as well, unlike Marketo, which answers 602 "Access token
		// expired" once a token it issued has outlived its lifetime; in this stub 602 comes only
		// from a failure queued with failNext.
		if (expiry == null || expiry < System.currentTimeMillis())
			return error("601", "Access token invalid");
		if (r.badJson)
			return error("609", "Invalid JSON");
		try {
			Answer a = null;
			if (path.startsWith("/rest/v1/"))
				a = leadApi.rest(r, path.substring("/rest/v1/".length()));
			else if (path.startsWith("/rest/asset/v1/"))
				a = assetApi.asset(r, path.substring("/rest/asset/v1/".length()));
			else if (path.startsWith("/bulk/v1/"))
				a = assetApi.bulk(r, path.substring("/bulk/v1/".length()));
			return a != null ? a : error("610", "Requested resource not found");
		} catch (ApiError e) {
			return error(e.code, e.getMessage());
		}
	}

	private Answer token(Req r) {
		String id = r.p("client_id"), secret = r.p("client_secret");
		String auth = r.headers.getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int c = pair.indexOf(':');
			if (c > 0) {
				id = decode(pair.substring(0, c), false);
				secret = decode(pair.substring(c + 1), false);
			}
		}
		String grant = r.p("grant_type");
		String type = "application/json;charset=UTF-8";
		if (grant != null && !grant.equals("client_credentials"))
			return new Answer(400, type, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"Unsupported grant type: " + grant + "\"}");
		if (id == null || !id.equals(clientId))
			return new Answer(401, type, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
		if (secret == null || !secret.equals(clientSecret))
			return new Answer(401, type, "{\"error\":\"unauthorized\",\"error_description\":\"Bad client credentials\"}");
		// Each token call mints a new token, unlike Marketo, which hands back the token still in
		// force, with its remaining expires_in, until that token lapses.
		String token = UUID.randomUUID() + ":st";
		tokens.put(token, System.currentTimeMillis() + tokenLifetimeMs);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", token);
		o.addProperty("token_type", "bearer");
		o.addProperty("expires_in", Math.max(0, tokenLifetimeMs / 1000 - 1));
		// The scope is a fixed value here, unlike Marketo, where it names the API user the client
		// credentials belong to.
		o.addProperty("scope", "api@stand-in.test");
		return new Answer(200, type, GSON.toJson(o));
	}

	// ---------------------------------------------------------------- answers

	String requestId() {
		return Integer.toHexString(++requestCount) + "#" + Long.toHexString(System.currentTimeMillis());
	}

	Answer error(String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("requestId", requestId());
		o.addProperty("success", false);
		JsonArray errs = new JsonArray();
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		errs.add(e);
		o.add("errors", errs);
		return json(o);
	}

	JsonObject success(List<? extends JsonElement> result) {
		JsonObject o = new JsonObject();
		o.addProperty("requestId", requestId());
		if (result != null) {
			JsonArray a = new JsonArray();
			for (JsonElement e : result)
				a.add(clean(e));
			o.add("result", a);
		}
		o.addProperty("success", true);
		return o;
	}

	Answer ok(List<? extends JsonElement> result) {
		return json(success(result));
	}

	static Answer json(JsonObject o) {
		return new Answer(200, "application/json;charset=UTF-8", GSON.toJson(o));
	}

	/** A copy without the store's own keys (those starting with '_'). */
	static JsonElement clean(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
				if (!m.getKey().startsWith("_"))
					o.add(m.getKey(), clean(m.getValue()));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(clean(x));
			return a;
		}
		return e;
	}

	/** A page of `all` after nextPageToken, batchSize (at most max) long, with the next token when more follow. */
	Answer paged(Req r, List<JsonObject> all, int max) {
		int batch = Math.max(1, Math.min(max, intParam(r, "batchSize", max)));
		int off = offsetToken(r.p("nextPageToken"));
		List<JsonObject> page = all.subList(Math.min(off, all.size()), Math.min(off + batch, all.size()));
		JsonObject o = success(page);
		if (off + batch < all.size())
			o.addProperty("nextPageToken", "P" + b64("off:" + (off + batch)));
		return json(o);
	}

	static int offsetToken(String token) {
		if (token == null || token.isEmpty())
			return 0;
		try {
			String s = unb64(token.substring(1));
			if (token.charAt(0) == 'P' && s.startsWith("off:"))
				return Integer.parseInt(s.substring(4));
		} catch (RuntimeException e) {
			// falls through
		}
		throw new ApiError("1003", "Invalid nextPageToken");
	}

	static String b64(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String unb64(String s) {
		return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
	}

	static int intParam(Req r, String name, int def) {
		String v = r.p(name);
		if (v == null || v.isEmpty())
			return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError("1003", "Invalid value for " + name + ": " + v);
		}
	}

	static List<String> csvList(String s) {
		List<String> out = new ArrayList<>();
		if (s != null)
			for (String x : s.split(","))
				if (!x.trim().isEmpty())
					out.add(x.trim());
		return out;
	}

	static Matcher matcher(String path, String pattern) {
		Matcher m = Pattern.compile(pattern.replace(".", "\\.").replace("{}", "([^/]+)")).matcher(path);
		return m.matches() ? m : null;
	}

	static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new ApiError("1003", "Invalid id: " + s);
		}
	}

	// ---------------------------------------------------------------- dates and values

	static String now() {
		return iso(System.currentTimeMillis());
	}

	static String iso(long ms) {
		return Instant.ofEpochMilli(ms).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
	}

	/** Parses the date forms the driver sends (ISO with Z, +hh:mm, +hhmm, millis, date only). */
	static long parseDate(String s) {
		if (s == null || s.trim().isEmpty())
			throw new IllegalArgumentException("empty date");
		s = s.trim();
		if (s.contains("%"))
			s = URLDecoder.decode(s, StandardCharsets.UTF_8);
		s = s.replace(".fff", "");
		s = s.replaceFirst("^(\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?) (\\d{2}:?\\d{2})$", "$1+$4");
		if (s.matches("\\d{4}-\\d{2}-\\d{2}"))
			return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		s = s.replace(' ', 'T').replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// try without an offset
		}
		try {
			return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Invalid date: " + s);
		}
	}

	/** Converts an input value to the stored type of a field; throws IllegalArgumentException when it does not fit. */
	static JsonElement typed(String dataType, JsonElement v) {
		if (v == null || v.isJsonNull())
			return JsonNull.INSTANCE;
		String s = v.isJsonPrimitive() ? v.getAsString() : v.toString();
		switch (dataType == null ? "string" : dataType) {
			case "integer":
			case "score":
			case "reference":
				if (s.isEmpty())
					return JsonNull.INSTANCE;
				return new JsonPrimitive(Long.parseLong(s.trim()));
			case "float":
			case "percent":
			case "currency":
				if (s.isEmpty())
					return JsonNull.INSTANCE;
				return new JsonPrimitive(new java.math.BigDecimal(s.trim()));
			case "boolean":
				if (s.isEmpty())
					return JsonNull.INSTANCE;
				String b = s.trim().toLowerCase();
				if (b.equals("true") || b.equals("1") || b.equals("yes"))
					return new JsonPrimitive(true);
				if (b.equals("false") || b.equals("0") || b.equals("no"))
					return new JsonPrimitive(false);
				throw new IllegalArgumentException(s);
			case "date":
				return s.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(iso(parseDate(s)).substring(0, 10));
			case "datetime":
				return s.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(iso(parseDate(s)));
			default:
				return new JsonPrimitive(s);
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject o, String key) {
		String s = str(o, key);
		return s == null ? -1 : (long) Double.parseDouble(s);
	}

	/** Same value as text: numbers compare numerically, the rest case-insensitively. */
	static boolean sameValue(JsonElement stored, String wanted) {
		if (stored == null || stored.isJsonNull())
			return wanted == null || wanted.isEmpty();
		String s = stored.isJsonPrimitive() ? stored.getAsString() : stored.toString();
		if (stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isNumber()) {
			try {
				return Double.parseDouble(s) == Double.parseDouble(wanted.trim());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return s.equalsIgnoreCase(wanted.trim());
	}

	static JsonObject field(String name, String displayName, String dataType, Integer length, boolean updateable) {
		JsonObject f = new JsonObject();
		f.addProperty("name", name);
		f.addProperty("displayName", displayName);
		f.addProperty("dataType", dataType);
		if (length != null)
			f.addProperty("length", length);
		f.addProperty("updateable", updateable);
		return f;
	}

	static JsonObject findField(List<JsonObject> defs, String name) {
		for (JsonObject f : defs)
			if (str(f, "name").equalsIgnoreCase(name.trim()))
				return f;
		return null;
	}

	/** Field names as the describe spells them; an unknown name is error 1006. */
	static List<String> resolveFields(List<JsonObject> defs, String requested, List<String> defaults, String... extra) {
		if (requested == null || requested.trim().isEmpty())
			return new ArrayList<>(defaults);
		List<String> out = new ArrayList<>();
		outer:
		for (String n : csvList(requested)) {
			for (String x : extra)
				if (x.equalsIgnoreCase(n)) {
					out.add(x);
					continue outer;
				}
			JsonObject f = findField(defs, n);
			if (f == null)
				throw new ApiError("1006", "Field '" + n + "' not found");
			out.add(str(f, "name"));
		}
		return out;
	}

	static JsonObject project(JsonObject rec, List<String> fields) {
		JsonObject o = new JsonObject();
		for (String f : fields) {
			JsonElement v = rec.get(f);
			o.add(f, v == null ? JsonNull.INSTANCE : v);
		}
		return o;
	}

	static JsonObject reason(JsonObject result, String code, String message) {
		JsonArray rs = new JsonArray();
		JsonObject re = new JsonObject();
		re.addProperty("code", code);
		re.addProperty("message", message);
		rs.add(re);
		result.addProperty("status", "skipped");
		result.add("reasons", rs);
		return result;
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v == null)
				o.add((String) kv[i], JsonNull.INSTANCE);
			else if (v instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof Number)
				o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean)
				o.addProperty((String) kv[i], (Boolean) v);
			else
				o.addProperty((String) kv[i], v.toString());
		}
		return o;
	}

	static JsonArray arr(Object... items) {
		JsonArray a = new JsonArray();
		for (Object x : items) {
			if (x instanceof JsonElement)
				a.add((JsonElement) x);
			else if (x instanceof Number)
				a.add((Number) x);
			else
				a.add(String.valueOf(x));
		}
		return a;
	}

	/** The SOAP id of a new CRM record: one more than the largest of its type. */
	static long nextSoapId(ObjType t) {
		return t.records.stream().mapToLong(x -> num(x, "_id")).max().orElse(0) + 1;
	}

	String guid() {
		return String.format("00000000-0000-4000-8000-%012d", nextGuid++);
	}

	// ---------------------------------------------------------------- the store: lookups and changes shared by REST, bulk and SOAP

	static String soapName(String restName) {
		return restName.equals("id") ? "Id" : Character.toUpperCase(restName.charAt(0)) + restName.substring(1);
	}

	JsonObject findLead(String field, String value) {
		for (JsonObject l : leads)
			if (value != null && sameValue(l.get(field), value))
				return l;
		return null;
	}

	static JsonElement getCI(JsonObject o, String key) {
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getKey().equalsIgnoreCase(key))
				return e.getValue();
		return null;
	}

	/** Converts the input fields into `out`; returns "code message" of the first bad field, or null. */
	static String typedValues(List<JsonObject> defs, JsonObject in, Map<String, JsonElement> out, String... skip) {
		outer:
		for (Map.Entry<String, JsonElement> e : in.entrySet()) {
			JsonObject f = findField(defs, e.getKey());
			if (f == null)
				return "1006 Field '" + e.getKey() + "' not found";
			String name = str(f, "name");
			for (String s : skip)
				if (s.equals(name))
					continue outer;
			try {
				out.put(name, typed(str(f, "dataType"), e.getValue()));
			} catch (RuntimeException x) {
				return "1003 Invalid value for field '" + name + "': " + (e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue());
			}
		}
		return null;
	}

	JsonObject createLead(Map<String, JsonElement> values, String at) {
		JsonObject lead = new JsonObject();
		lead.addProperty("id", nextLeadId++);
		for (Map.Entry<String, JsonElement> v : values.entrySet())
			lead.add(v.getKey(), v.getValue());
		lead.addProperty("createdAt", at);
		lead.addProperty("updatedAt", at);
		leads.add(lead);
		String name = ((str(lead, "firstName") == null ? "" : str(lead, "firstName")) + " " + (str(lead, "lastName") == null ? "" : str(lead, "lastName"))).trim();
		addActivity(num(lead, "id"), 12, at, num(lead, "id"), name, arr(obj("name", "Source Type", "value", "Web service API")), null);
		return lead;
	}

	void updateLead(JsonObject lead, Map<String, JsonElement> values, String source) {
		boolean changed = false;
		for (Map.Entry<String, JsonElement> v : values.entrySet()) {
			JsonElement old = lead.get(v.getKey());
			if (old == null)
				old = JsonNull.INSTANCE;
			if (old.equals(v.getValue()))
				continue;
			lead.add(v.getKey(), v.getValue());
			changed = true;
			JsonObject f = findField(leadFields, v.getKey());
			String oldText = old.isJsonNull() ? null : old.getAsString();
			String newText = v.getValue().isJsonNull() ? null : v.getValue().getAsString();
			JsonObject a = addActivity(num(lead, "id"), 13, now(), leadFields.indexOf(f) + 1, str(f, "displayName"),
					arr(obj("name", "New Value", "value", newText), obj("name", "Old Value", "value", oldText), obj("name", "Reason", "value", "Updated"),
							obj("name", "Source", "value", source)), null);
			a.add("fields", arr(obj("id", leadFields.indexOf(f) + 1, "name", v.getKey(), "newValue", newText, "oldValue", oldText)));
		}
		if (changed)
			lead.addProperty("updatedAt", now());
	}

	void removeLead(JsonObject lead) {
		long id = num(lead, "id");
		leads.remove(lead);
		for (Set<Long> s : listMembers.values())
			s.remove(id);
		members.removeIf(x -> num(x, "leadId") == id);
	}

	// ---------------------------------------------------------------- lists

	JsonObject findList(long id) {
		for (JsonObject l : lists)
			if (num(l, "id") == id)
				return l;
		return null;
	}

	// ---------------------------------------------------------------- programs and members

	JsonObject findMember(long programId, long leadId) {
		for (JsonObject mb : members)
			if (num(mb, "programId") == programId && num(mb, "leadId") == leadId)
				return mb;
		return null;
	}

	JsonObject program(long id) {
		JsonObject p = assetApi.find("program", id);
		if (p == null)
			throw new ApiError("1013", "Program " + id + " not found");
		return p;
	}

	/** The progression status of the program's channel with that name, or null. */
	JsonObject channelStatus(JsonObject program, String status) {
		for (JsonObject c : assets.get("channel"))
			if (sameValue(c.get("name"), String.valueOf(str(program, "channel"))))
				for (JsonElement s : c.getAsJsonArray("progressionStatuses"))
					if (sameValue(s.getAsJsonObject().get("name"), status))
						return s.getAsJsonObject();
		return null;
	}

	/** Sets a lead's status in a program, adding the membership; returns created or updated. */
	String setMemberStatus(JsonObject program, long leadId, String status) {
		JsonObject st = channelStatus(program, status);
		if (st == null)
			throw new ApiError("1003", "Invalid status '" + status + "' for program " + str(program, "id"));
		long pid = num(program, "id");
		JsonObject mb = findMember(pid, leadId);
		String result = "updated";
		String old = null;
		if (mb == null) {
			mb = obj("id", nextMemberId++, "programId", pid, "leadId", leadId, "statusName", null, "reachedSuccess", false, "reachedSuccessDate", null,
					"membershipDate", now(), "acquiredBy", true, "isExhausted", false, "nurtureCadence", "paused", "stream", null, "webinarUrl", null,
					"registrationCode", null, "createdAt", now(), "updatedAt", now());
			members.add(mb);
			result = "created";
		} else {
			old = str(mb, "statusName");
		}
		mb.addProperty("statusName", str(st, "name"));
		if (st.get("success").getAsBoolean() && !mb.get("reachedSuccess").getAsBoolean()) {
			mb.addProperty("reachedSuccess", true);
			mb.addProperty("reachedSuccessDate", now());
		}
		mb.addProperty("updatedAt", now());
		addActivity(leadId, 104, now(), pid, str(program, "name"), arr(obj("name", "New Status", "value", str(st, "name")),
				obj("name", "Old Status", "value", old), obj("name", "Success", "value", st.get("success").getAsBoolean())), null);
		return result;
	}

	// ---------------------------------------------------------------- activities

	JsonObject addActivity(long leadId, int typeId, String date, long primaryId, String primaryValue, JsonArray attributes, Long campaignId) {
		long id = nextActivityId++;
		JsonObject a = obj("id", id, "marketoGUID", String.valueOf(id), "leadId", leadId, "activityDate", date, "activityTypeId", typeId,
				"campaignId", campaignId, "primaryAttributeValueId", primaryId, "primaryAttributeValue", primaryValue,
				"attributes", attributes == null ? new JsonArray() : attributes);
		a.addProperty("_ms", parseDate(date));
		activities.add(a);
		return a;
	}

	JsonObject activityType(long id) {
		for (JsonObject t : activityTypes)
			if (num(t, "id") == id)
				return t;
		return null;
	}

	// ---------------------------------------------------------------- CRM and custom objects

	/** A CRM object or custom object: what its describe says and its records. */
	static class ObjType {
		final String name, displayName, resource, idField;
		final List<JsonObject> fields = new ArrayList<>();
		final List<String> dedupe = new ArrayList<>();
		final JsonArray searchable = new JsonArray();
		final JsonArray relationships = new JsonArray();
		final List<JsonObject> records = new ArrayList<>();

		ObjType(String name, String displayName, String resource, String idField) {
			this.name = name;
			this.displayName = displayName;
			this.resource = resource;
			this.idField = idField;
		}

		JsonObject describe() {
			JsonArray d = new JsonArray(), f = new JsonArray();
			dedupe.forEach(d::add);
			fields.forEach(f::add);
			return obj("name", name, "displayName", displayName, "description", displayName + " records", "createdAt", "2023-11-01T00:00:00Z",
					"updatedAt", "2023-11-01T00:00:00Z", "idField", idField, "dedupeFields", d, "searchableFields", searchable,
					"relationships", relationships, "fields", f);
		}

		boolean searchable(String field) {
			for (JsonElement s : searchable)
				for (JsonElement x : s.getAsJsonArray())
					if (x.getAsString().equalsIgnoreCase(field))
						return true;
			return false;
		}
	}

	ObjType customObject(String name) {
		for (ObjType t : customObjects.values())
			if (t.name.equalsIgnoreCase(name))
				return t;
		throw new ApiError("1013", "Custom object '" + name + "' not found");
	}

	JsonObject findRecord(ObjType t, List<String> keys, JsonObject in) {
		for (JsonObject rec : t.records) {
			boolean all = true;
			for (String k : keys) {
				JsonElement v = getCI(in, k);
				all &= v != null && !v.isJsonNull() && sameValue(rec.get(k), v.getAsString());
			}
			if (all)
				return rec;
		}
		return null;
	}
}
