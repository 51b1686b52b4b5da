/*
 * A HashAlgorithm whose constructor always passes the name "SHA-1" to the superclass.
 */
package ZenleDor;

public class Sha1Digest extends HashAlgorithm {
	public Sha1Digest() {
		super("SHA-1");
	}
}
