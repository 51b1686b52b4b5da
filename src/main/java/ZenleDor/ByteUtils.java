/*
 * Static conversions between byte arrays, strings and numbers, with UTF-8 as the default text
 * encoding. Most of the named variants only forward to one core method (copyRange, toBytes,
 * getString, copy or toLong), so a change to a core method changes every alias that calls it.
 */
package ZenleDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Byte array helpers: copies, UTF-8 text, numbers and hex.
 */
class ByteUtils {
	public static byte[] copy(byte[] data) {
		return data == null ? null : data.clone();
	}

	/** A copy of length bytes of b from offset. */
	static byte[] copyRange(byte[] b, int offset, int length) {
		// A range reaching past the end of b comes back padded with zero bytes rather than
		// refused, while a negative length throws.
		return Arrays.copyOfRange(b, offset, offset + length);
	}

	public static byte[] subArray(byte[] data, int off, int len) {
		return copyRange(data, off, len);
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String s) {
		return toBytes(s);
	}

	public static byte[] toUtf8(String s) {
		return toBytes(s);
	}

	public static String getString(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static String decodeString(byte[] data) {
		return getString(data);
	}

	public static String decodeString(byte[] data, String charset) {
		// Charset.forName throws on a charset name it does not know.
		return new String(data, Charset.forName(charset));
	}

	public static String decodeUtf8(byte[] data) {
		return getString(data);
	}

	public static String decodeAscii(byte[] data) {
		return new String(data, StandardCharsets.US_ASCII);
	}

	public static int toInt(String s) {
		// Surrounding spaces are allowed, but anything else that is not an int throws
		// NumberFormatException.
		return Integer.parseInt(s.trim());
	}

	/** s cut at each separator, the pieces trimmed and empty ones dropped when asked. */
	public static String[] split(String s, String separator, boolean trim, boolean dropEmpty) {
		ArrayList<String> pieces = new ArrayList<>();
		// The loop ends only once from passes the length, so a trailing separator still yields a
		// final empty piece: "a,b," cut at "," gives "a", "b" and "".
		for (int from = 0, at; from <= s.length(); from = at + separator.length()) {
			at = s.indexOf(separator, from);
			if (at < 0)
				at = s.length();
			String piece = trim ? s.substring(from, at).trim() : s.substring(from, at);
			if (!dropEmpty || !piece.isEmpty())
				pieces.add(piece);
		}
		return pieces.toArray(new String[0]);
	}

	public static byte[] encodeBytes(String s) {
		return toBytes(s);
	}

	public static byte[] copyBytes(byte[] data) {
		return copy(data);
	}

	public static String getString(byte[] data, int off, int len) {
		return new String(data, off, len, StandardCharsets.UTF_8);
	}

	public static String decodeBytes(byte[] data, int off, int len) {
		return getString(data, off, len);
	}

	public static boolean matches(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** The unsigned big-endian number in n bytes of data from off. */
	public static int readInt(byte[] data, int off, int n) {
		// The long is cut to its low 32 bits, so the four bytes ff ff ff ff come back as -1.
		return (int) toLong(data, off, n, false);
	}

	/** The unsigned number in len bytes of data from off. */
	public static long toLong(byte[] data, int off, int len, boolean littleEndian) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | data[off + (littleEndian ? len - 1 - i : i)] & 0xff;
		return v;
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}

	public static String toHexString(int value) {
		return Integer.toHexString(value);
	}

	/** value in hex, as many digits as width bytes take. */
	public static String toHexString(long value, int width) {
		String hex = Long.toHexString(value);
		// Padding never cuts a longer value: width 1 with 0x1234 still gives "1234", and a
		// negative value always gives 16 digits.
		return "0".repeat(Math.max(0, width * 2 - hex.length())) + hex;
	}

	static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	static String substring(String s, int start, int end) {
		return s.substring(start, end);
	}

	static String substring(String s, int start) {
		return s.substring(start);
	}

	static byte[] slice(byte[] b, int start, int count) {
		return copyRange(b, start, count);
	}
}
