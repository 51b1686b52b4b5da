package ZenleDor;

/**
 * An error reading PEM, CMS or storage data, with an int code.
 */
public class PemException extends ProtocolException {
	public PemException(int code, String message) {
		super(code, message);
	}

	public PemException(Throwable cause) {
		super(cause);
	}
}
