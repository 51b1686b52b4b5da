package ZenleDor;

/**
 * Forwards file events to a callback while active.
 */
abstract class ForwardingListener {
	protected final EntryCallback callback;

	ForwardingListener(EntryCallback callback) {
		this.callback = callback;
	}

	protected abstract boolean isActive();
}
