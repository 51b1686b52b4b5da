/*
 * A HashAlgorithm whose constructor always passes the name "SHAKE128-256" to the superclass.
 */
package ZenleDor;

public class Shake128Digest extends HashAlgorithm {
	public Shake128Digest() {
		super("SHAKE128-256");
	}
}
