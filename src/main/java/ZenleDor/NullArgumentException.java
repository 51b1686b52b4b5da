package ZenleDor;

/** A required argument, named by the message, was null. */
public class NullArgumentException extends CryptoException {
	public NullArgumentException(String name) {
		super("Argument is null: " + name);
	}
}
