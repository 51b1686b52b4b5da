package ZenleDor;

/**
 * A transient failure (rate limit, timeout, bad gateway); RetryLayer runs the statement again.
 */
public class RetryableException extends MarketoException {
	public RetryableException(String message) {
		super("RETRY", message);
	}
}
