/*
 * An HMAC-SHA384 keyed at construction; a failure to find or initialize the MAC throws
 * CryptoException.
 */
package ZenleDor;

public class HmacSha384 extends HashAlgorithm {
	public HmacSha384(byte[] key) {
		super("HmacSHA384", key);
	}
}
