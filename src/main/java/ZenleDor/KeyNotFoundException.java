package ZenleDor;

/**
 * A record or page the source no longer knows by its key.
 */
public class KeyNotFoundException extends Exception {
	public KeyNotFoundException(String message) {
		super(message);
	}
}
