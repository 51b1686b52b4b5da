package ZenleDor;

/**
 * Takes the outcome of each record a listener hears of.
 */
public interface ListenerContext {
	void accept(String name, boolean success, long size, String message, String detail);
}
