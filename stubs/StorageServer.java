/*
 * Stand-in for the two cloud storage services that ZenleDor's storage clients call, for tests and the
 * README. It listens on the loopback interface only, keeps its data in memory and answers:
 *  - under /storage, a bucket/object service's XML API (GoogleStorageFileSystem, IbmStorageFileAccess):
 *    GET / lists the buckets; PUT and DELETE /<bucket>; GET /<bucket>?prefix&delimiter&marker lists one
 *    page of keys and common prefixes; PUT /<bucket>/<key> stores the body, or copies the object that the
 *    x-copy-source header names (/<bucket>/<key>); HEAD and DELETE /<bucket>/<key>;
 *  - under /drive, a files API with ids and parents (FileTreeCache): GET /files/<id> ("root" is the top
 *    folder); GET /files?q='<id>' in parents&pageToken lists one page of a folder's files, trashed ones left
 *    out; POST /files; PATCH /files/<id>?addParents&removeParents with name and trashed; DELETE /files/<id>,
 *    with the files below it.
 * Every call must carry "Authorization: Bearer <token>" with the token given at start (else 401); listings
 * are pages of the page size given at start; a missing bucket, key or file is 404, a bucket that exists or
 * is not empty 409.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves both APIs from one HttpServer. answer checks the token, parses the query, strips the
 * context prefix and passes the call to bucketCall or fileCall. Those methods throw Fault, which
 * answer turns into an XML or JSON error body, and a null result becomes 204. answer is
 * synchronized, so the bucket map, file map and id counter change one request at a time.
 */
public class StorageServer {
	private final String token;
	private final int pageSize;
	private HttpServer http;
	private final TreeMap<String, TreeMap<String, byte[]>> buckets = new TreeMap<>();
	private final Map<String, JsonObject> files = new LinkedHashMap<>();
	private int nextId = 1;

	private StorageServer(String token, int pageSize) {
		this.token = token;
		this.pageSize = pageSize;
		JsonObject root = new JsonObject();
		root.addProperty("id", "f0");
		root.addProperty("name", "My Files");
		root.add("parents", new JsonArray());
		root.addProperty("trashed", false);
		files.put("f0", root);
	}

	public static StorageServer start(int port, String token, int pageSize) throws IOException {
		StorageServer s = new StorageServer(token, pageSize);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/storage", e -> s.answer(e, true));
		s.http.createContext("/drive", e -> s.answer(e, false));
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Arguments: port token pageSize. */
	public static void main(String[] args) throws IOException {
		StorageServer s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
		String base = "http://127.0.0.1:" + s.getPort();
		System.out.println("Storage stand-in listening: URL=" + base + "/storage (buckets), URL=" + base + "/drive (files)");
	}

	private static final class Fault extends RuntimeException {
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private synchronized void answer(HttpExchange e, boolean bucketApi) throws IOException {
		String body;
		int status = 200;
		try {
			if (!("Bearer " + token).equals(e.getRequestHeaders().getFirst("Authorization")))
				throw new Fault(401, "AuthenticationRequired", "Invalid credentials.");
			Map<String, String> query = new HashMap<>();
			if (e.getRequestURI().getRawQuery() != null)
				for (String pair : e.getRequestURI().getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			byte[] in = e.getRequestBody().readAllBytes();
			String path = e.getRequestURI().getPath().substring(bucketApi ? 8 : 6);
			body = bucketApi ? bucketCall(e, path, query, in) : fileCall(e.getRequestMethod(), path, query, in);
			if (body == null)
				status = 204;
		} catch (Fault f) {
			status = f.status;
			body = bucketApi ? "<Error><Code>" + f.code + "</Code><Message>" + f.getMessage() + "</Message></Error>"
					: "{\"error\":{\"code\":" + f.status + ",\"message\":\"" + f.getMessage() + "\"}}";
		}
		byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", bucketApi ? "application/xml" : "application/json");
		e.sendResponseHeaders(status, out.length == 0 || e.getRequestMethod().equals("HEAD") ? -1 : out.length);
		if (out.length > 0 && !e.getRequestMethod().equals("HEAD"))
			e.getResponseBody().write(out);
		e.close();
	}

	private String bucketCall(HttpExchange e, String path, Map<String, String> query, byte[] in) {
		String method = e.getRequestMethod();
		if (path.isEmpty() || path.equals("/")) {
			StringBuilder list = new StringBuilder("<ListAllMyBucketsResult><Buckets>");
			for (String b : buckets.keySet())
				list.append("<Bucket><Name>").append(b).append("</Name></Bucket>");
			return list.append("</Buckets></ListAllMyBucketsResult>").toString();
		}
		int slash = path.indexOf('/', 1);
		String name = slash < 0 ? path.substring(1) : path.substring(1, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		TreeMap<String, byte[]> bucket = buckets.get(name);
		if (key.isEmpty() && method.equals("PUT")) {
			if (bucket != null)
				throw new Fault(409, "BucketAlreadyOwnedByYou", "The bucket " + name + " exists.");
			buckets.put(name, new TreeMap<>());
			return "";
		}
		if (bucket == null)
			throw new Fault(404, "NoSuchBucket", "The bucket " + name + " does not exist.");
		if (key.isEmpty() && method.equals("DELETE")) {
			if (!bucket.isEmpty())
				throw new Fault(409, "BucketNotEmpty", "The bucket " + name + " is not empty.");
			buckets.remove(name);
			return null;
		}
		if (key.isEmpty())
			return listPage(name, bucket, query);
		String source = e.getRequestHeaders().getFirst("x-copy-source");
		switch (method) {
		case "PUT":
			if (source != null) {
				int at = source.indexOf('/', 1);
				TreeMap<String, byte[]> from = buckets.get(source.substring(1, at));
				in = from == null ? null : from.get(source.substring(at + 1));
				if (in == null)
					throw new Fault(404, "NoSuchKey", "The object " + source + " does not exist.");
			}
			bucket.put(key, in);
			return source == null ? "" : "<CopyObjectResult/>";
		case "DELETE":
			bucket.remove(key);
			return null;
		// Any other method, GET included, gets an empty 200 without the stored bytes or their
		// size. The real bucket services return the object body on GET and its Content-Length on
		// HEAD.
		default:
			if (!bucket.containsKey(key))
				throw new Fault(404, "NoSuchKey", "The object " + key + " does not exist.");
			return "";
		}
	}

	/** The keys after the marker that start with the prefix; with a delimiter, a key's part up to it once. */
	private String listPage(String name, TreeMap<String, byte[]> bucket, Map<String, String> query) {
		// max-keys is not read, so a page always holds the pageSize given at start. The real XML
		// APIs take max-keys on each request.
		String prefix = query.getOrDefault("prefix", ""), delimiter = query.getOrDefault("delimiter", "");
		String marker = query.getOrDefault("marker", "");
		StringBuilder keys = new StringBuilder(), folders = new StringBuilder();
		String last = marker;
		int count = 0;
		boolean truncated = false;
		for (String key : bucket.tailMap(marker, false).keySet()) {
			if (!key.startsWith(prefix))
				continue;
			int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
			String entry = d < 0 ? key : key.substring(0, d + delimiter.length());
			if (entry.compareTo(last) <= 0)
				continue;
			if (count == pageSize) {
				truncated = true;
				break;
			}
			if (d < 0)
				keys.append("<Contents><Key>").append(key).append("</Key><Size>").append(bucket.get(key).length).append("</Size></Contents>");
			else
				folders.append("<CommonPrefixes><Prefix>").append(entry).append("</Prefix></CommonPrefixes>");
			last = entry;
			count++;
		}
		return "<ListBucketResult><Name>" + name + "</Name><Prefix>" + prefix + "</Prefix><Marker>" + marker
				+ "</Marker><IsTruncated>" + truncated + "</IsTruncated>" + (truncated ? "<NextMarker>" + last + "</NextMarker>" : "")
				+ keys + folders + "</ListBucketResult>";
	}

	private String fileCall(String method, String path, Map<String, String> query, byte[] in) {
		JsonObject change = in.length == 0 ? new JsonObject() : JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
		if (path.equals("/files")) {
			if (method.equals("POST")) {
				JsonArray parents = new JsonArray();
				for (JsonElement p : change.getAsJsonArray("parents"))
					parents.add(file(p.getAsString()).get("id"));
				change.add("parents", parents);
				String id = "f" + nextId++;
				change.addProperty("id", id);
				change.addProperty("trashed", false);
				files.put(id, change);
				return change.toString();
			}
			// Only the first "'<id>' in parents" term of q is used, and trashed files are always
			// dropped. The real files API applies the whole query and lists trashed files unless
			// the query excludes them.
			Matcher m = Pattern.compile("'([^']*)' in parents").matcher(query.getOrDefault("q", ""));
			String parent = m.find() ? file(m.group(1)).get("id").getAsString() : null;
			List<JsonObject> children = new ArrayList<>();
			for (JsonObject f : files.values())
				if (!f.get("trashed").getAsBoolean() && f.getAsJsonArray("parents").contains(new JsonPrimitive(parent)))
					children.add(f);
			int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
			JsonObject page = new JsonObject();
			page.add("files", new JsonArray());
			for (JsonObject f : children.subList(from, Math.min(children.size(), from + pageSize)))
				page.getAsJsonArray("files").add(f);
			if (from + pageSize < children.size())
				page.addProperty("nextPageToken", String.valueOf(from + pageSize));
			return page.toString();
		}
		JsonObject file = file(path.substring(7));
		switch (method) {
		case "DELETE":
			delete(file.get("id").getAsString());
			return null;
		case "PATCH":
			JsonArray parents = file.getAsJsonArray("parents");
			for (String p : query.getOrDefault("removeParents", "").split(","))
				parents.remove(new JsonPrimitive(p));
			if (query.containsKey("addParents"))
				parents.add(file(query.get("addParents")).get("id"));
			for (String field : change.keySet())
				file.add(field, change.get(field));
			return file.toString();
		default:
			return file.toString();
		}
	}

	private JsonObject file(String id) {
		JsonObject f = files.get(id.equals("root") ? "f0" : id);
		if (f == null)
			throw new Fault(404, "notFound", "File not found: " + id);
		return f;
	}

	private void delete(String id) {
		files.remove(id);
		for (JsonObject child : new ArrayList<>(files.values()))
			if (child.getAsJsonArray("parents").contains(new JsonPrimitive(id)))
				delete(child.get("id").getAsString());
	}
}
