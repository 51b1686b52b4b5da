/*
 * A HashAlgorithm fixed to MD4, the name passed to its superclass.
 */
package ZenleDor;

public class Md4Digest extends HashAlgorithm {
	public Md4Digest() {
		super("MD4");
	}
}
