/*
 * An HMAC-SHA1 keyed at construction; hashSizeValue becomes 160, which is 20 bytes times 8.
 */
package ZenleDor;

public class HmacSha1 extends HashAlgorithm {
	public HmacSha1(byte[] key) {
		super("HmacSHA1", key);
	}
}
