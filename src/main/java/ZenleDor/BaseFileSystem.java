package ZenleDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A client of a bucket/object storage service's XML API. The address and bearer token are the URL and
 * OAuthAccessToken settings of the ConnectionContext it is made with; an error status is a PemException
 * with that status. A listing reads one page from the marker and leaves the next page's marker, "" after
 * the last; its items are StorageItems, folders ending in "/".
 */
abstract class BaseFileSystem {
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private String url = "";
	private String token = "";
	private String bucket = "";
	private String prefix = "";
	private String delimiter = "";
	private String marker = "";
	private boolean recursive;
	private final List<StorageItem> items = new ArrayList<>();

	public BaseFileSystem(Object connection, Object tempFileManager) {
		if (connection instanceof ConnectionContext) {
			url = ((ConnectionContext) connection).get("URL");
			token = ((ConnectionContext) connection).get("OAuthAccessToken");
		}
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public void setMarker(String marker) {
		this.marker = marker;
	}

	/** true leaves out the object named as the prefix. */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public String getNextMarker() {
		return marker;
	}

	public List<StorageItem> listItems() {
		return items;
	}

	public int lengthOf(String s) {
		return s.length();
	}

	/** The next page of the bucket's listing; a page at an empty marker replaces the items, later pages add. */
	public void loadNextPage() {
		if (marker.isEmpty())
			items.clear();
		marker = readPage(prefix, delimiter, marker, items, recursive ? prefix : null);
	}

	public void resetListing() {
		items.clear();
		marker = "";
	}

	/** Lists the buckets. */
	public void listBuckets() {
		resetListing();
		NodeList names = send("GET", "/", null).getElementsByTagName("Name");
		for (int i = 0; i < names.getLength(); i++)
			items.add(new StorageItem(names.item(i).getTextContent()));
	}

	public void createRoot() {
		send("PUT", path(null), null);
	}

	public void createObject(String key) {
		send("PUT", path(key), null);
	}

	public void deleteObject(String key) {
		send("DELETE", path(key), null);
	}

	/** Deletes every object whose key starts with prefix. */
	public void deletePrefix(String prefix) {
		List<StorageItem> found = new ArrayList<>();
		String from = "";
		do
			from = readPage(prefix, "", from, found, null);
		while (!from.isEmpty());
		for (StorageItem item : found)
			deleteObject(item.getPath());
	}

	/** A missing object is PemException 604. */
	public void validatePath(String key) {
		try {
			send("HEAD", path(key), null);
		} catch (PemException e) {
			throw e.getCode() == 404 ? new PemException(604, "Object not found: " + key) : e;
		}
	}

	/** Copies the object to newKey in newBucket, then deletes it. */
	public void moveObject(String key, String newBucket, String newKey) {
		send("PUT", "/" + encode(newBucket) + "/" + encode(newKey), "/" + bucket + "/" + key);
		deleteObject(key);
	}

	/** The path of the key in the bucket; of the bucket for a null key. */
	protected String path(String key) {
		return "/" + encode(bucket) + (key == null ? "" : "/" + encode(key));
	}

	private static String encode(String s) {
		return StringUtils.encode(s, false).replace("%2F", "/");
	}

	/** Adds the page's objects but skip and its folders to into; returns the next page's marker. */
	private String readPage(String prefix, String delimiter, String from, List<StorageItem> into, String skip) {
		Document page = send("GET", path(null) + "?prefix=" + encode(prefix) + "&delimiter=" + encode(delimiter) + "&marker=" + encode(from), null);
		NodeList keys = page.getElementsByTagName("Key");
		for (int i = 0; i < keys.getLength(); i++)
			if (!keys.item(i).getTextContent().equals(skip))
				into.add(new StorageItem(keys.item(i).getTextContent()));
		NodeList folders = page.getElementsByTagName("CommonPrefixes");
		for (int i = 0; i < folders.getLength(); i++)
			into.add(new StorageItem(text((Element) folders.item(i), "Prefix")));
		return text(page.getDocumentElement(), "IsTruncated").equals("true") ? text(page.getDocumentElement(), "NextMarker") : "";
	}

	private static String text(Element e, String tag) {
		NodeList nodes = e.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	/** Sends a request with an empty body (copying copySource when given); the XML answer, or null. */
	protected Document send(String method, String path, String copySource) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Authorization", "Bearer " + token);
		if (copySource != null)
			request.header("x-copy-source", copySource);
		try {
			HttpResponse<byte[]> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			Document answer = response.body().length == 0 ? null
					: DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
			if (response.statusCode() >= 300)
				throw new PemException(response.statusCode(), answer == null ? "HTTP status " + response.statusCode() : text(answer.getDocumentElement(), "Message"));
			return answer;
		} catch (IOException | InterruptedException | ParserConfigurationException | SAXException e) {
			throw new PemException(e);
		}
	}
}
