package ZenleDor;

/**
 * Hears of records and hands their outcome to its context.
 */
public abstract class AbstractRecordListener {
	protected final ListenerContext sink;

	protected AbstractRecordListener(ListenerContext context) {
		this.sink = context;
	}

	protected abstract boolean isRunning();
}
