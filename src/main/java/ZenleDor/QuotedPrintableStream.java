/*
 * Decodes a wrapped quoted-printable stream on demand. Each refill reads up to 4096 raw bytes,
 * decodes them as one chunk, and serves the decoded bytes until none remain.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the quoted-printable stream it wraps decoded.
 */
class QuotedPrintableStream extends InputStream {
	private final InputStream source;
	private final QuotedPrintableDecoder decoder = new QuotedPrintableDecoder();
	private byte[] decoded = Constants.EMPTY_BYTES;
	private int pos;

	QuotedPrintableStream(InputStream in) {
		source = in;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// Masking to 0..255 keeps a 0xFF byte from reading as -1, the end of stream.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		byte[] chunk = new byte[4096];
		// Loops because a chunk may decode to no bytes.
		while (pos == decoded.length) {
			int n = source.read(chunk);
			if (n < 0) {
				return -1;
			}
			decoded = decoder.decodeQuotedPrintable(chunk, 0, n);
			pos = 0;
		}
		int n = Math.min(len, decoded.length - pos);
		System.arraycopy(decoded, pos, b, off, n);
		pos += n;
		return n;
	}
}
