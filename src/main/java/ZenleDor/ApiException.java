package ZenleDor;

/**
 * An error answered by the Marketo API, with its code.
 */
public class ApiException extends MarketoException {
	public ApiException(String code, String message) {
		super(code, message);
	}
}
