/*
 * Passes reads through unchanged while keeping a copy of every byte read, after the headers given
 * at construction. When the wrapped stream reports its end, the copy is logged once, at level 3,
 * under the suffix.
 */
package ZenleDor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Passes a stream through; at its end, logs the headers and the data read under the suffix.
 */
class LoggingInputStream extends FilterInputStream {
	private final MimeLogger logger;
	private final String suffix;
	private ByteAccumulator data = new ByteAccumulator();

	LoggingInputStream(InputStream in, MimeLogger logger, String suffix, String headers) {
		super(in);
		this.logger = logger;
		this.suffix = suffix;
		data.append(headers == null ? "" : headers);
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// A single-byte read goes through the array read so that the byte is kept too; the mask
		// turns the signed byte into 0..255.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0 && data != null) {
			data.write(b, off, n);
		} else if (n < 0 && data != null) {
			logger.log(3, new String(data.toByteArray(), StandardCharsets.ISO_8859_1), suffix);
			// Setting data to null means the log is written only once; later end reads return -1
			// without logging again.
			data = null;
		}
		return n;
	}
}
