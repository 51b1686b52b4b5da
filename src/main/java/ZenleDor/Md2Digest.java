/*
 * A HashAlgorithm fixed to MD2, the name passed to its superclass.
 */
package ZenleDor;

public class Md2Digest extends HashAlgorithm {
	public Md2Digest() {
		super("MD2");
	}
}
