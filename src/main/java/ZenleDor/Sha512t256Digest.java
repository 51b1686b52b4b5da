/*
 * A HashAlgorithm named "SHA-512/256", the standard SHA-512 variant truncated to 256 bits.
 */
package ZenleDor;

public class Sha512t256Digest extends HashAlgorithm {
	public Sha512t256Digest() {
		super("SHA-512/256");
	}
}
