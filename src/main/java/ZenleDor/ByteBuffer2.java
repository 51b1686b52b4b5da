package ZenleDor;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array. The ranges appended are given by start and end index.
 */
class ByteBuffer2 extends ByteArrayOutputStream {
	public void append(byte[] b) {
		write(b, 0, b.length);
	}

	public void append(byte[] b, int start, int end) {
		write(b, start, end - start);
	}

	public void appendRange(byte[] b, int start, int end) {
		append(b, start, end);
	}

	public int length() {
		return size();
	}

	/** A copy of exactly the bytes held, which later appends do not change. */
	public byte[] getBuffer() {
		return toByteArray();
	}
}
