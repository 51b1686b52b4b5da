package ZenleDor;

/**
 * A MessageDispatcher whose notices are errors: onMessage is notifyError.
 */
abstract class ErrorListenerBase extends MessageDispatcher {
	ErrorListenerBase(Object target, Object owner) {
		super(target, owner);
	}

	public abstract void notifyError(int code, String message);

	@Override
	public void onMessage(int code, String message) {
		notifyError(code, message);
	}
}
