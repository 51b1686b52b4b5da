package ZenleDor;

import java.util.ArrayList;

/**
 * Runs a statement again when it fails with a transient error (RetryableException), at most
 * three times in all, waiting a second more before each new try.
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
				if (attempt == ATTEMPTS || causeOf(e, RetryableException.class) == null)
					throw e;
				StringUtils.sleep(this, 1000L * attempt);
			}
		}
	}
}
