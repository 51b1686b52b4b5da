package ZenleDor;

/**
 * Reports fetches to the session while active.
 */
abstract class FetchReporter {
	protected final SessionContext listener;

	FetchReporter(SessionContext listener) {
		this.listener = listener;
	}

	protected abstract boolean isActive();
}
