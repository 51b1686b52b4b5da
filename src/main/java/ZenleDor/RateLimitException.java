package ZenleDor;

/**
 * The API's rate limit was reached; the request may be sent again after retryAfter milliseconds.
 */
public class RateLimitException extends RetryableException {
	int retryAfter;

	public RateLimitException(String message) {
		super(message);
	}

	public void setRetryAfter(int ms) {
		retryAfter = ms;
	}
}
