/*
 * An HMAC-SHA512 keyed at construction; hashSizeValue becomes 512, which is 64 bytes times 8.
 */
package ZenleDor;

public class HmacSha512 extends HashAlgorithm {
	public HmacSha512(byte[] key) {
		super("HmacSHA512", key);
	}
}
