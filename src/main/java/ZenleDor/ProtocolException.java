package ZenleDor;

public class ProtocolException extends MarketoException {
	public ProtocolException(String message) {
		super("PROTOCOL", message);
	}
}
