package ZenleDor;

/**
 * ByteUtils under the name the MLLP connection uses.
 */
class ByteUtil extends ByteUtils {
	static boolean arrayEquals(byte[] a, byte[] b) {
		return matches(a, b);
	}
}
