package ZenleDor;

/**
 * The access token was refused (see UnauthorizedException).
 */
public class AuthenticationException extends UnauthorizedException {
	public AuthenticationException(String code, String message) {
		super(code, message);
	}
}
