/*
 * Renders a byte array as hexadecimal text by handing it to ByteUtils.toHex.
 */
package ZenleDor;

class HexFormatter {
	public static String format(byte[] data) {
		return ByteUtils.toHex(data);
	}
}
