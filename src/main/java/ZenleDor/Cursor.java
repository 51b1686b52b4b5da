package ZenleDor;

/**
 * A statement opened on a pipeline, to run with Pipeline.execute(Cursor, ...).
 */
public class Cursor {
	final String sql;
	/** For a CACHE statement (see Pipeline.prepare), what to cache its rows as; else null. */
	CacheRequest cache;

	Cursor(String sql) {
		this.sql = sql;
	}

	/** A cursor holds no rows or resources of its own; its rows are the ElementContext's. */
	public void close() {
	}
}
