/*
 * A HashAlgorithm named "SHA-512/224", the standard SHA-512 variant truncated to 224 bits.
 */
package ZenleDor;

public class Sha512t224Digest extends HashAlgorithm {
	public Sha512t224Digest() {
		super("SHA-512/224");
	}
}
