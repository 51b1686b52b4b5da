package ZenleDor;

import java.io.ByteArrayOutputStream;

/**
 * Collects bytes.
 */
public class ByteSink extends ByteArrayOutputStream {
	public void append(byte[] data) {
		write(data, 0, data.length);
	}

	public void clear() {
		reset();
	}
}
