package ZenleDor;

class ListenerForwarder extends MessageDispatcher {
	private StatusListener listener = null;

	public ListenerForwarder(Object target, Object owner) {
		super(target, owner);
		// Only the first argument is checked. If it is not a StatusListener, messages are dropped.
		if(target instanceof StatusListener)
			listener = (StatusListener) target;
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
