/*
 * A HashAlgorithm whose constructor always passes the name "SHAKE256-512" to the superclass.
 */
package ZenleDor;

public class Shake256Digest extends HashAlgorithm {
	public Shake256Digest() {
		super("SHAKE256-512");
	}
}
