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

	public int length() {
		return count;
	}

	/** Holds the first length bytes of data instead of what it held. */
	public void set(byte[] data, int length) {
		reset();
		write(data, 0, length);
	}

	public byte[] toArray() {
		return toByteArray();
	}
}
