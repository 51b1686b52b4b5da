package ZenleDor;

import java.util.TreeSet;

/**
 * A set of keys, equal keys being those whose values are equal under the query's collation.
 */
abstract class KeyTable {
	private final TreeSet<Key> keys;

	protected KeyTable(int type, QueryContext context) {
		keys = new TreeSet<Key>((a, b) -> a.compareWith(b, context));
	}

	public abstract boolean contains(ValueContainer keyValue);

	/** True when the set holds the key, or a one-value key of the value. */
	public boolean containsKey(ValueContainer value) {
		Key key = value instanceof Key ? (Key) value : new EmptyTreeNode();
		if (key != value)
			key.add(value);
		return keys.contains(key);
	}

	public void addKey(Key key) {
		keys.add(key);
	}
}
