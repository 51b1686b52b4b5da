package ZenleDor;

/**
 * Takes the (code, message) notices of an owner for a target; subclasses pass them on.
 */
abstract class MessageDispatcher {
	MessageDispatcher(Object target, Object owner) {
	}

	public abstract void onMessage(int code, String message);
}
