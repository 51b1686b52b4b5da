package ZenleDor;

/**
 * Carries another exception on, keeping its code and message.
 */
public class WrappedException extends MarketoException {
	public WrappedException(String message) {
		super("ERROR", message);
	}

	public WrappedException(Exception cause) {
		super(cause instanceof MarketoException ? ((MarketoException) cause).getCode() : "ERROR", cause.getMessage(), cause);
	}
}
