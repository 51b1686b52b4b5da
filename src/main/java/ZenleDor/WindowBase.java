package ZenleDor;

/**
 * A flow-control receive window: bytes that may still arrive before a WINDOW_UPDATE is due.
 */
abstract class WindowBase {
	protected final FlowParent parent;
	protected long initialWindowSize;
	protected long availableWindow;
	protected long maxWindowSize;
	private long lastUpdateTime;

	WindowBase(FlowParent parent) {
		this.parent = parent;
	}

	public void consumeWindow(long bytesConsumed) {
		availableWindow -= bytesConsumed;
	}

	/** True once half of the initial window or more has been consumed. */
	protected boolean shouldUpdate() {
		return availableWindow <= initialWindowSize / 2;
	}

	public long getAvailableWindow() {
		return availableWindow;
	}

	protected void setLastUpdateTime(long time) {
		lastUpdateTime = time;
	}

	protected void trace(String message) {
		System.getLogger(getClass().getName()).log(System.Logger.Level.TRACE, message + ": " + this);
	}

	@Override
	public String toString() {
		return "window: available " + availableWindow + " of " + initialWindowSize + " (max " + maxWindowSize + "), updated at " + lastUpdateTime;
	}
}
