/*
 * A HashAlgorithm fixed to the name "RIPEMD160"; callers pass no algorithm name.
 */
package ZenleDor;

public class Ripemd160Digest extends HashAlgorithm {
	public Ripemd160Digest() {
		super("RIPEMD160");
	}
}
