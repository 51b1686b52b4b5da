package ZenleDor;

/**
 * An error reading an encrypted message, with an int code.
 */
class DecryptException extends ProtocolException {
	DecryptException(int code, String message) {
		super(code, message);
	}
}
