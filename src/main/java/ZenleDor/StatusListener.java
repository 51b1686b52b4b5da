package ZenleDor;

/**
 * Told of status codes; a listener that takes the message too overrides onStatus(int, String).
 */
interface StatusListener {
	void onStatus(int status);

	default void onStatus(int status, String message) {
		onStatus(status);
	}
}
