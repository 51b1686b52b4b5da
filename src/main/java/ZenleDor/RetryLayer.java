package ZenleDor;

import java.util.ArrayList;

/**
 * Runs a statement again when it fails with a transient error (RetryableException), at most
 * three times in all, waiting a second more before each new try (or as long as the API asked).
 */
public class RetryLayer extends Pipeline {
	static final int ATTEMPTS = 3;

	public RetryLayer(ConnectionContext connection, Pipeline inner) {
		super(connection, inner);
	}

	@Override
	public ArrayList<ResponseContext> execute(RequestContext request) {
		for (int attempt = 1;; attempt++) {
			try {
				return inner.execute(request);
			} catch (RuntimeException e) {
				if (attempt == ATTEMPTS || !causedBy(e, RetryableException.class, "Max Rate Limit Reached"))
					throw e;
				RateLimitException limit = causeOf(e, RateLimitException.class);
				StringUtils.sleep(this, limit != null && limit.retryAfter > 0 ? limit.retryAfter : 1000L * attempt);
			}
		}
	}
}
