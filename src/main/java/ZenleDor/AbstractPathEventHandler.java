package ZenleDor;

/**
 * Passes listing events on to the session's sink while enabled.
 */
abstract class AbstractPathEventHandler {
	protected final SessionContext sink;

	AbstractPathEventHandler(SessionContext sink) {
		this.sink = sink;
	}

	protected abstract boolean isEnabled();
}
