/*
 * Carries a code and a message, both passed unchanged to its superclass.
 */
package ZenleDor;

public class OperationException extends MarketoException {
	public OperationException(String code, String message) {
		super(code, message);
	}
}
