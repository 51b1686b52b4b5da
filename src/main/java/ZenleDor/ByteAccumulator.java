package ZenleDor;

import java.nio.charset.StandardCharsets;

/**
 * A growing byte buffer; ranges are given as start and end index.
 */
public class ByteAccumulator extends ByteSink {
	public ByteAccumulator() {
	}

	public ByteAccumulator(int capacity) {
		buf = new byte[capacity];
	}

	public void appendRange(byte[] b, int start, int end) {
		write(b, start, end - start);
	}

	public void append(String s) {
		append(s.getBytes(StandardCharsets.UTF_8));
	}

	public void writeByte(byte b) {
		write(b);
	}

	/** The backing array; its first size() bytes are the data. */
	public byte[] getBuffer() {
		return buf;
	}
}
