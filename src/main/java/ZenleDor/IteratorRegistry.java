package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The iterators the source keeps open for the sessions of a connection, by iterator id; a cursor
 * closes them when it is closed.
 */
public class IteratorRegistry {
	private static final Hashtable<DriverConnection, Hashtable<String, Integer>> open = new Hashtable<>();

	public static synchronized void register(DriverConnection connection, int sessionId, String iteratorId) {
		open.computeIfAbsent(connection, c -> new Hashtable<>()).put(iteratorId, sessionId);
	}

	/** Forgets the iterators of a session. */
	public static synchronized void release(DriverConnection connection, int sessionId) {
		Hashtable<String, Integer> ids = open.get(connection);
		if (ids != null)
			ids.values().removeIf(s -> s == sessionId);
	}

	/** The ids of the connection's open iterators, or null when there are none. */
	public static synchronized ArrayList getIteratorIds(DriverConnection connection) {
		Hashtable<String, Integer> ids = open.get(connection);
		return (ids == null || ids.isEmpty()) ? null : new ArrayList<String>(ids.keySet());
	}
}
