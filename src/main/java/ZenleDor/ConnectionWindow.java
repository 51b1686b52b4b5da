package ZenleDor;

/**
 * Defines a window for bytes received that have not been sent a WINDOW_UPDATE
 * frame.
 *
 */
class ConnectionWindow extends WindowBase {

  /**
   * Constructs a <code>ConnectionWindow</code>.
   */
  public ConnectionWindow(final FlowParent flowParent, final long initialWindow, final long maxWindow) {
    super(flowParent);
    this.initialWindowSize = initialWindow;
    // The available window starts equal to the initial size.
    availableWindow = initialWindowSize;
    this.maxWindowSize = maxWindow;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void consumeWindow(final long bytesConsumed) {
    super.consumeWindow(bytesConsumed);
    // A connection-level update is requested only when the base window says one is due.
    if (shouldUpdate()) {
      // Adjust Connection WINDOW_UPDATE based on availability.
      trace("On should update receive window");
      parent.requestWindowUpdate(false, -1);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getAvailableWindow() {
    final long windowSize = availableWindow;
    final long available = super.getAvailableWindow();
    if (windowSize < availableWindow) {
    }
    return available;
  }

  /**
   * Increase available window due to WINDOW_UPDATE frame received.
   *
   * @param newWindowSize the new window size
   */
  public void increaseWindow(final long newWindowSize) {
    // The window only grows and is capped at maxWindowSize. With a max of 100 and an update to
    // 150, it becomes 100. A smaller or equal size is ignored and leaves the update time alone.
    if (newWindowSize > availableWindow) {
      availableWindow = Math.min(newWindowSize, maxWindowSize);
      setLastUpdateTime(System.currentTimeMillis());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "Connection " + super.toString();
  }
}
