package ZenleDor;

/**
 * The access token is invalid or expired; AuthLayer gets a new one and runs the statement again.
 */
public class UnauthorizedException extends MarketoException {
	public UnauthorizedException(String code, String message) {
		super(code, message);
	}
}
