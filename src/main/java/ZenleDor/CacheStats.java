package ZenleDor;

/**
 * The entries of a cache as a fetch report sees them; closed once the cache is.
 */
class CacheStats {
	private final EntryCache entries;
	boolean closed;

	CacheStats(EntryCache entries) {
		this.entries = entries;
	}

	boolean isClosed() {
		return closed;
	}

	CacheEntry getEntry(long id) {
		return entries.getEntry(id);
	}
}
