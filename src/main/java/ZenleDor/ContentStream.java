package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A MIME entity read as a stream: its headers (ending in their blank line), then the content of
 * the stream it wraps. The entity is gathered on the first read; a subclass gives the bytes to
 * read out in encode.
 */
class ContentStream extends InputStream {
	private final InputStream source;
	private String headers;
	private byte[] bytes;
	private int pos;

	/** hashMethod is not read: the signing layers take their own. */
	ContentStream(InputStream in, String headers, int hashMethod) {
		source = in;
		this.headers = headers == null ? "" : headers;
	}

	/**
	 * Adds header lines before the blank line: content as it is, then Content-Type,
	 * Content-Transfer-Encoding and Content-Disposition for the values that are not empty.
	 */
	public void addHeaders(String content, String type, String transferEncoding, String disposition) {
		String lines = StringUtils.isEmpty(content) ? "" : content.endsWith("\r\n") ? content : content + "\r\n";
		lines += StringUtils.isEmpty(type) ? "" : "Content-Type: " + type + "\r\n";
		lines += StringUtils.isEmpty(transferEncoding) ? "" : "Content-Transfer-Encoding: " + transferEncoding + "\r\n";
		lines += StringUtils.isEmpty(disposition) ? "" : "Content-Disposition: " + disposition + "\r\n";
		headers = headers.endsWith("\r\n\r\n") ? headers.substring(0, headers.length() - 2) + lines + "\r\n" : headers + lines + "\r\n";
	}

	/** The whole entity as this stream gives it. */
	public byte[] toByteArray() {
		try {
			return bytes();
		} catch (IOException e) {
			throw new ProtocolException(e);
		}
	}

	protected byte[] encode(byte[] entity) throws IOException {
		return entity;
	}

	private byte[] bytes() throws IOException {
		if (bytes == null) {
			ByteAccumulator entity = new ByteAccumulator();
			entity.write(headers.getBytes(StandardCharsets.ISO_8859_1));
			source.transferTo(entity);
			bytes = encode(entity.toByteArray());
		}
		return bytes;
	}

	@Override
	public int read() throws IOException {
		return pos < bytes().length ? bytes[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = Math.min(len, bytes().length - pos);
		if (n <= 0) {
			return len == 0 ? 0 : -1;
		}
		System.arraycopy(bytes, pos, b, off, n);
		pos += n;
		return n;
	}
}
