/*
 * An HMAC-SHA256 keyed at construction; hashSizeValue becomes 256, which is 32 bytes times 8.
 */
package ZenleDor;

public class HmacSha256 extends HashAlgorithm {
	public HmacSha256(byte[] key) {
		super("HmacSHA256", key);
	}
}
