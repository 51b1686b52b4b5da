package ZenleDor;

/**
 * The caller's side of a session: it takes listing entries and is told of each fetch.
 */
interface SessionContext extends EntryCallback {
	void reportFetch(String table, boolean reload, long count, CacheEntry entry, String note);
}
