/*
 * An HMAC-RIPEMD160 keyed at construction; Bouncy Castle supplies it when the JDK lacks the name.
 */
package ZenleDor;

public class HmacRipemd160 extends HashAlgorithm {
	public HmacRipemd160(byte[] key) {
		super("HMACRIPEMD160", key);
	}
}
