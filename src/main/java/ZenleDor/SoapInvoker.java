package ZenleDor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Makes the HTTP exchange a RequestMetadata describes and reports the response to a listener: each
 * header as onHeaderReceived(name, value), the body in chunks as onBinaryData(1, time, last,
 * bytes) (last is 1 on the final chunk) and its end as onComplete(1). An error status delivers
 * the headers and body, then throws OperationException (the kind the SOAP senders catch) with the
 * status as code and the status text as message; a failed connection throws MarketoException with
 * code "0". The request can be sent again after a failure; close() releases the connection.
 */
public class SoapInvoker {
	private static final int CHUNK = 8192;

	private final RequestMetadata metadata;
	private ConnectionListener listener;
	private String body;
	private final ArrayList<Part> parts = new ArrayList<>();
	private HttpURLConnection conn;

	/** One part of a multipart body: a form field (fileName null) or a file. */
	private static final class Part {
		final String name;
		final String fileName;
		final byte[] content;

		Part(String name, String fileName, byte[] content) {
			this.name = name;
			this.fileName = fileName;
			this.content = content;
		}
	}

	public SoapInvoker(RequestMetadata metadata) {
		this.metadata = metadata;
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void setHandler(ConnectionListener listener) { setListener(listener); }

	/** The body that send() and post() POST. */
	public void setRequestBody(String body) {
		this.body = body;
	}

	public void setBody(String body) { setRequestBody(body); }

	/** Sets the (JSON) body that flush() POSTs. */
	public void postBody(String body) { setRequestBody(body); }

	public void addFilePart(String field, String fileName, byte[] content) {
		parts.add(new Part(field, fileName, content == null ? new byte[0] : content));
	}

	public void addFile(String field, String fileName, byte[] content) { addFilePart(field, fileName, content); }

	public void addField(String name, String value) {
		parts.add(new Part(name, null, StringUtils.valueOrDefault(value, "").getBytes(charset())));
	}

	public void addParameter(String name, String value) { addField(name, value); }

	/** A multipart POST when parts were added, a POST when a body was set, else a GET. */
	public void send() {
		if (!parts.isEmpty())
			postBulk();
		else if (body != null)
			post();
		else
			exchange("GET", null, null);
	}

	public void invoke() { send(); }
	public void execute() { send(); }
	public void begin() { send(); }

	/** POSTs the body given to setRequestBody (an empty body when none was). */
	public void post() {
		String type = StringUtils.valueOrDefault(metadata.contentType, "application/x-www-form-urlencoded");
		if (metadata.charset != null && !type.toLowerCase().contains("charset="))
			type += "; charset=" + metadata.charset;
		exchange("POST", StringUtils.valueOrDefault(body, "").getBytes(charset()), type);
	}

	/** POSTs the body given to postBody. */
	public void flush() { post(); }

	/** POSTs the fields and files added as multipart/form-data, in the order they were added. */
	public void postBulk() {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Part p : parts) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(quote(p.name)).append('"');
			if (p.fileName != null) {
				String type = URLConnection.guessContentTypeFromName(p.fileName);
				head.append("; filename=\"").append(quote(p.fileName)).append("\"\r\n");
				head.append("Content-Type: ").append(type != null ? type : "application/octet-stream");
			}
			head.append("\r\n\r\n");
			out.writeBytes(head.toString().getBytes(charset()));
			out.writeBytes(p.content);
			out.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		exchange("POST", out.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}

	/** The body of the last response as text, or null when no response came. */
	public String getResponseText() {
		if (metadata.lastBody == null)
			return null;
		Charset cs = StandardCharsets.UTF_8;
		try {
			if (metadata.lastCharset != null)
				cs = Charset.forName(metadata.lastCharset);
		} catch (IllegalArgumentException e) {
			// an unknown charset in the response: read it as UTF-8
		}
		return new String(metadata.lastBody, cs);
	}

	/** Releases the connection of the last exchange; without keep-alive its socket is closed. */
	public void close() {
		if (conn != null) {
			if (!metadata.keepAlive)
				conn.disconnect();
			conn = null;
		}
	}

	public void end() { close(); }
	public void reset() { close(); }

	private Charset charset() {
		try {
			return metadata.charset != null ? Charset.forName(metadata.charset) : StandardCharsets.UTF_8;
		} catch (IllegalArgumentException e) {
			throw new MarketoException("SoapInvoker", "Unsupported charset: " + metadata.charset, e);
		}
	}

	private static String quote(String s) {
		return StringUtils.valueOrDefault(s, "").replace("\"", "%22").replace("\r", "").replace("\n", "");
	}

	/**
	 * The URL with the characters a URI may not hold (spaces, quotes, braces, a '%' that starts no
	 * escape, non-ASCII ...) percent-encoded as UTF-8; callers build query strings from raw values.
	 */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			boolean escaped = c == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
			if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0 && (c != '%' || escaped))
				sb.append((char) c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	private void exchange(String method, byte[] payload, String contentType) {
		close();
		metadata.lastBody = null;
		metadata.lastCharset = null;
		OutputStream save = null;
		boolean done = false;
		try {
			try {
				conn = (HttpURLConnection) new URI(escape(metadata.url)).toURL().openConnection();
			} catch (IllegalArgumentException | java.net.URISyntaxException | java.net.MalformedURLException | ClassCastException e) {
				throw new MarketoException("0", "Invalid URL: " + metadata.url);
			}
			conn.setRequestMethod(method);
			conn.setInstanceFollowRedirects(metadata.followRedirects);
			conn.setUseCaches(false);
			if (metadata.timeout > 0) {
				conn.setConnectTimeout(metadata.timeout * 1000);
				conn.setReadTimeout(metadata.timeout * 1000);
			}
			for (String[] h : metadata.headers.values())
				conn.setRequestProperty(h[0], h[1]);
			if (payload != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(payload);
				}
			}
			int status = conn.getResponseCode();
			boolean ok = status < 400;
			for (int i = 0; ; i++) {
				String name = conn.getHeaderFieldKey(i);
				String value = conn.getHeaderField(i);
				if (name == null && value == null && i > 0)
					break;
				if (name == null)
					continue;
				if (name.equalsIgnoreCase("content-type"))
					metadata.lastCharset = charsetOf(value);
				if (listener != null)
					listener.onHeaderReceived(name, value);
			}
			InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			if (in != null) {
				if (ok && !StringUtils.isEmpty(metadata.saveFile))
					save = new FileOutputStream(metadata.saveFile);
				try (InputStream body = in) {
					byte[] held = null;
					byte[] buf = new byte[CHUNK];
					int n;
					while ((n = body.read(buf)) >= 0) {
						if (n == 0)
							continue;
						byte[] chunk = new byte[n];
						System.arraycopy(buf, 0, chunk, 0, n);
						all.writeBytes(chunk);
						if (ok && metadata.outputStream != null)
							metadata.outputStream.write(chunk);
						if (save != null)
							save.write(chunk);
						if (held != null && listener != null)
							listener.onBinaryData(1, System.currentTimeMillis(), 0, held);
						held = chunk;
					}
					if (held != null && listener != null)
						listener.onBinaryData(1, System.currentTimeMillis(), 1, held);
				}
				if (ok && metadata.outputStream != null)
					metadata.outputStream.flush();
				if (save != null) {
					save.close();
					save = null;
				}
			}
			metadata.lastBody = all.toByteArray();
			if (listener instanceof ClientBase) {
				// A REST client's record of this exchange's body alone.
				ResponseBuffer recorder = new ResponseBuffer();
				recorder.append(metadata.lastBody);
				((ClientBase) listener).responseRecorder = recorder;
			}
			if (!ok) {
				String text = conn.getResponseMessage();
				throw new OperationException(String.valueOf(status), StringUtils.isEmpty(text) ? "HTTP error " + status : text);
			}
			done = true;
			if (listener != null)
				listener.onComplete(1);
		} catch (IOException e) {
			String message = StringUtils.describe(e);
			if (e instanceof SocketTimeoutException)
				message = "Timeout: " + message;
			else if (e instanceof UnknownHostException)
				message = "Unknown host: " + message;
			throw new MarketoException("0", message, e);
		} finally {
			if (save != null) {
				try {
					save.close();
				} catch (IOException e) {
					// the exchange already failed; that failure is the one reported
				}
			}
			if (!done && conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	/** The charset parameter of a Content-Type value, or null. */
	private static String charsetOf(String contentType) {
		if (contentType == null)
			return null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("charset="))
				return StringUtils.unquote(p.substring(8).trim());
		}
		return null;
	}
}
