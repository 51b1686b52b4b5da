/*
 * Gives the Base64 MIME encoding of another stream: the first read pulls the whole source into
 * memory and encodes it, and every later read comes from that encoded buffer.
 */
package ZenleDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * The Base64 form of a stream, in MIME lines of 76 characters.
 */
public class ConvertingInputStream extends InputStream {
	private final InputStream source;
	private InputStream encoded;

	public ConvertingInputStream(InputStream source) {
		this.source = source;
	}

	private InputStream encoded() throws IOException {
		// Once set, encoded is reused, so the source is read only once however many reads follow.
		if (encoded == null)
			encoded = new ByteArrayInputStream(Base64.getMimeEncoder().encode(source.readAllBytes()));
		return encoded;
	}

	public int read() throws IOException {
		return encoded().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return encoded().read(b, off, len);
	}

	/**
	 * Only the source needs closing; the encoded buffer holds no resource.
	 */
	public void close() throws IOException {
		source.close();
	}
}
