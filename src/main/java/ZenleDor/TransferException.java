package ZenleDor;

/**
 * A failed transfer or decode, with an int code.
 */
public class TransferException extends ProtocolException {
	public TransferException(int code, String message) {
		super(code, message);
	}

	public TransferException(Throwable cause, int code, String message) {
		super(code, message);
		initCause(cause);
	}
}
