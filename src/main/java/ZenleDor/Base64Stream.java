package ZenleDor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the stream it wraps as MIME base64: lines of 76 characters, each ending in CRLF.
 */
class Base64Stream extends InputStream {
	private final InputStream source;
	private byte[] line = Constants.EMPTY_BYTES;
	private int pos;

	Base64Stream(InputStream in) {
		source = in;
	}

	private boolean fill() throws IOException {
		if (pos == line.length) {
			byte[] data = source.readNBytes(57);
			line = data.length == 0 ? Constants.EMPTY_BYTES : (Base64.getEncoder().encodeToString(data) + "\r\n").getBytes(StandardCharsets.US_ASCII);
			pos = 0;
		}
		return pos < line.length;
	}

	@Override
	public int read() throws IOException {
		return fill() ? line[pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		int n = Math.min(len, line.length - pos);
		System.arraycopy(line, pos, b, off, n);
		pos += n;
		return n;
	}
}
