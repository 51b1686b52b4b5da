package ZenleDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * What one HTTP request is sent with (URL, headers, charset, content type, where the body is
 * copied) and the body of its last response. A SoapInvoker makes the exchange.
 */
public class RequestMetadata {
	String url = "";
	String charset;
	String contentType;
	final LinkedHashMap<String, String[]> headers = new LinkedHashMap<>();
	boolean keepAlive;
	boolean followRedirects;
	OutputStream outputStream;
	String saveFile = "";
	/** Connect and read timeout in seconds; 0 is none. */
	int timeout;
	byte[] lastBody;
	String lastCharset;

	/**
	 * inputs are the request's inputs; connection is the connection it is made on (its Timeout
	 * property, in seconds, bounds connecting and each read).
	 */
	public RequestMetadata(Object inputs, Object connection) {
		String t = null;
		if (connection instanceof ConnectionContext)
			t = ((ConnectionContext) connection).get("Timeout");
		else if (connection instanceof RequestParams)
			t = ((RequestParams) connection).get("Timeout");
		timeout = Math.max(0, StringUtils.toInt(t, 0));
	}

	public void setUrl(String url) {
		this.url = url == null ? "" : url.trim();
	}

	public void setEndpoint(String url) { setUrl(url); }

	/** The charset a request body is encoded in and declared with. */
	public void setCharset(String charset) {
		this.charset = StringUtils.isEmpty(charset) ? null : charset;
	}

	public void setEncoding(String charset) { setCharset(charset); }

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/** Sets a request header, replacing an earlier value of the same name. */
	public void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), new String[] { name, value });
	}

	public void addHeader(String name, String value) { setHeader(name, value); }

	/** With keep-alive the connection is left open for the next request to the same host. */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	/** A successful response body is also copied to out (which is flushed, not closed). */
	public void setOutputStream(OutputStream out) {
		this.outputStream = out;
	}

	/** A successful response body is also saved to this file; "" saves none. */
	public void setSaveFile(String path) {
		this.saveFile = StringUtils.valueOrDefault(path, "");
	}

	/** Writes the body of the last response to a file (an empty file when there was none). */
	public void saveToFile(String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			if (lastBody != null)
				out.write(lastBody);
		} catch (IOException e) {
			throw new MarketoException("IO", "Could not write " + path + ": " + StringUtils.describe(e), e);
		}
	}
}
