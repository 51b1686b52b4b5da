package ZenleDor;

import java.util.List;

/**
 * Rows or gathered values by key, keys being equal when their values are (compared under the
 * query's collation).
 */
public class PartitionStore extends ComparatorTreeMap<Key, RowSink> implements NodeStore {
	public PartitionStore(QueryContext context) {
		super(context);
	}

	public RowSink get(Key key) {
		return super.get(key);
	}

	/** Puts each key that has no entry yet, with no values. */
	public void putAll(List<Key> keys) {
		for (Key key : keys)
			if (!containsKey(key))
				put(key, new SortedRowTree(0, true, key));
	}
}
