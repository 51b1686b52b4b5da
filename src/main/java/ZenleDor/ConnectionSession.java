package ZenleDor;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Objects kept for the HTTP exchanges of one request (see ConnectionUtil.getSession).
 */
public class ConnectionSession {
	private static final AtomicInteger sessions = new AtomicInteger();
	final Hashtable<String, Object> attributes = new Hashtable<>();
	private final int id = sessions.incrementAndGet();

	public int getId() {
		return id;
	}
}
