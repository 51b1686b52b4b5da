/*
 * A HashAlgorithm whose constructor always passes the name "SHA-384" to the superclass.
 */
package ZenleDor;

public class Sha384Digest extends HashAlgorithm {
	public Sha384Digest() {
		super("SHA-384");
	}
}
