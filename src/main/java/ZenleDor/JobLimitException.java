package ZenleDor;

/**
 * The bulk API refused a new job because too many are queued or running.
 */
public class JobLimitException extends MarketoException {
	public JobLimitException(String message) {
		super("1003", message);
	}
}
