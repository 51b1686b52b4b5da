/*
 * An HMAC-MD5 keyed at construction; hashSizeValue becomes 128, which is 16 bytes times 8.
 */
package ZenleDor;

public class HmacMd5 extends HashAlgorithm {
	public HmacMd5(byte[] key) {
		super("HmacMD5", key);
	}
}
