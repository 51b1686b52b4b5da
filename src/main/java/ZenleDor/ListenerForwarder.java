package ZenleDor;

class ListenerForwarder extends MessageDispatcher {
	private StatusListener listener = null;

	public ListenerForwarder(Object o, Object o1) {
		super(o, o1);
		// Only the first argument is checked. If it is not a StatusListener, messages are dropped.
		if(o instanceof StatusListener)
			listener = (StatusListener) o;
	}
	
	/**
	 * Forwards messages to the listener, if one was given.
	 */
	@Override
	public void onMessage(int statusCode, String message) {
		if(listener != null) {
			listener.onStatus(statusCode, message);
		}
	}	
}
