package ZenleDor;

/**
 * A failed action of a stored procedure; a wrapped cause keeps its code and message.
 */
public class ActionException extends MarketoException {
	public ActionException(String message) {
		super("ACTION", message);
	}

	public ActionException(Exception cause) {
		super(cause instanceof MarketoException ? ((MarketoException) cause).getCode() : "ACTION", cause.getMessage(), cause);
	}
}
