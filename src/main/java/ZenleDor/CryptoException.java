package ZenleDor;

/**
 * An error of a hash, cipher or key, with an int code (0 when none is given).
 */
public class CryptoException extends ProtocolException {
	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(int code, String message) {
		super(code, message);
	}
}
