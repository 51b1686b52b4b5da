package ZenleDor;

import java.util.Hashtable;

/**
 * The headers of an HTTP response, as they arrive.
 */
public class HttpResponse {
	private final Hashtable<String, String> headers = new Hashtable<>();

	public void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), StringUtils.valueOrDefault(value, ""));
	}

	/** The Content-Type header, or null. */
	public String getContentType() {
		return headers.get("content-type");
	}
}
