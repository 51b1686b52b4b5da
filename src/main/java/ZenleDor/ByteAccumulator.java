package ZenleDor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growing byte buffer, taken out from the front; ranges are given as start and end index.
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

	public void append(byte[] b, int start, int end) {
		appendRange(b, start, end);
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

	public byte[] getBytes() {
		return toByteArray();
	}

	public byte[] getBytes(int start, int end) {
		return Arrays.copyOfRange(buf, start, Math.min(end, count));
	}

	/** Takes the bytes from start to end out, moving those after them up. */
	public void remove(int start, int end) {
		end = Math.min(end, count);
		System.arraycopy(buf, end, buf, start, count - end);
		count -= end - start;
	}

	/** Where pattern first starts, or -1. */
	public int indexOf(byte[] pattern) {
		for (int i = 0; i + pattern.length <= count; i++) {
			int j = 0;
			while (j < pattern.length && buf[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	public void appendBytes(byte[] data) {
		append(data);
	}

	/** The bytes after the first n. */
	public byte[] bytesAfter(int n) {
		return Arrays.copyOfRange(buf, n, count);
	}

	/** Keeps the first n bytes, dropping those after them. */
	public void truncate(int n) {
		count = Math.min(n, count);
	}

	/** True when a starts with b. */
	public static boolean startsWith(byte[] a, byte[] b) {
		return a.length >= b.length && Arrays.equals(a, 0, b.length, b, 0, b.length);
	}

	public static boolean endsWith(byte[] data, byte[] suffix) {
		return data.length >= suffix.length && Arrays.equals(data, data.length - suffix.length, data.length, suffix, 0, suffix.length);
	}
}
