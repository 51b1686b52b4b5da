package ZenleDor;

/**
 * The base64 decoder under the name the CMS reader uses.
 */
class DataFilter extends Base64Decoder {
	public byte[] filter(byte[] b, int off, int len) {
		return decode(b, off, len);
	}
}
