package ZenleDor;

/**
 * Sorts out failures of an HTTP exchange that are worth retrying.
 */
public class ErrorChecker {
	/**
	 * Throws RetryableException when retry is set, the exchange gave no body and the failure's
	 * message contains one of markers (a connection that timed out or was dropped); otherwise
	 * returns and the caller reports the failure. code is the HTTP status (0 when none came);
	 * source, when not empty, is put before the message.
	 */
	public static void check(MarketoException error, String source, int code, String body, boolean retry, String[] markers) {
		if (!retry || error == null || !StringUtils.isEmpty(body) || markers == null)
			return;
		String message = StringUtils.describe(error);
		for (String marker : markers) {
			if (!StringUtils.isEmpty(marker) && message.contains(marker))
				throw new RetryableException(StringUtils.isEmpty(source) ? message : source + ": " + message);
		}
	}
}
