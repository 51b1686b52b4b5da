/*
 * A HashAlgorithm whose constructor always passes the name "SHA-512" to the superclass.
 */
package ZenleDor;

public class Sha512Digest extends HashAlgorithm {
	public Sha512Digest() {
		super("SHA-512");
	}
}
