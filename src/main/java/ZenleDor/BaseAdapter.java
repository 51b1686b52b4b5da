package ZenleDor;

/**
 * The base of the adapters that wrap a connection for its requests, responses and events.
 */
public class BaseAdapter<Q, R, E> {
	public BaseAdapter(Object connection) {
	}
}
