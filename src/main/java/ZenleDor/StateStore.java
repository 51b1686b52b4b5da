package ZenleDor;

import java.util.Hashtable;

/**
 * State a statement keeps between the calls that read its pages (bulk jobs started, filter groups
 * left, a download to resume ...), by name.
 */
public class StateStore {
	private final Hashtable<String, Object> values = new Hashtable<>();

	public Object get(String name) {
		return values.get(name);
	}

	/** Sets a value; null removes it. */
	public void put(String name, Object value) {
		if (value == null)
			values.remove(name);
		else
			values.put(name, value);
	}
}
