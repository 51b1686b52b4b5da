/*
 * A MarketoException built with "702" as its first argument and the caller's message.
 */
package ZenleDor;

public class ResourceNotFoundException extends MarketoException {
	public ResourceNotFoundException(String message) {
		super("702", message);
	}
}
