/*
 * A hash algorithm named BLAKE2B-512; HashAlgorithm receives the name.
 */
package ZenleDor;

public class Blake2bDigest extends HashAlgorithm {
	public Blake2bDigest() {
		super("BLAKE2B-512");
	}
}
