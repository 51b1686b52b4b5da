package ZenleDor;

interface ErrorListener {
	void onError(int code, String message);

	/** An error of a source (a component, a statement): the message as it is. */
	default void onError(int code, Object source, String message) {
		onError(code, message);
	}
}
