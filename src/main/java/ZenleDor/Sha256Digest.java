/*
 * A HashAlgorithm whose constructor always passes the name "SHA-256" to the superclass.
 */
package ZenleDor;

public class Sha256Digest extends HashAlgorithm {
	public Sha256Digest() {
		super("SHA-256");
	}
}
