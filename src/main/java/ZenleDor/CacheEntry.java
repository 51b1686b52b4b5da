package ZenleDor;

/**
 * A cached query result: its query, the columns it is read with and written as, and its values.
 */
class CacheEntry {
	final long id;
	QueryDefinition query;
	ColumnInfo[] internalColumns;
	ColumnInfo[] externalColumns;
	Object[] values;

	CacheEntry(long id, String remark) {
		this.id = id;
	}

	/** An entry that has its query can hold rows. */
	boolean isCacheable() {
		return query != null;
	}
}
