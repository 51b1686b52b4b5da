/*
 * A HashAlgorithm fixed to MD5, the name passed to its superclass.
 */
package ZenleDor;

public class Md5Digest extends HashAlgorithm {
	public Md5Digest() {
		super("MD5");
	}
}
