/*
 * An HMAC-SHA224 keyed at construction; the key goes into a SecretKeySpec under this name.
 */
package ZenleDor;

public class HmacSha224 extends HashAlgorithm {
	public HmacSha224(byte[] key) {
		super("HmacSHA224", key);
	}
}
