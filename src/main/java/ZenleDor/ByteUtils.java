package ZenleDor;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
class ByteUtils {
	/** A copy of length bytes of b from offset. */
	static byte[] copyRange(byte[] b, int offset, int length) {
		return Arrays.copyOfRange(b, offset, offset + length);
	}
}
