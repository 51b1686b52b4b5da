/*
 * A HashAlgorithm whose constructor always passes the name "SHA-224" to the superclass.
 */
package ZenleDor;

public class Sha224Digest extends HashAlgorithm {
	public Sha224Digest() {
		super("SHA-224");
	}
}
