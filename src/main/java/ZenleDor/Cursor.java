package ZenleDor;

/**
 * A statement opened on a pipeline, to run with Pipeline.execute(Cursor, ...).
 */
public class Cursor {
	final String sql;

	Cursor(String sql) {
		this.sql = sql;
	}

	/** A cursor holds no rows or resources of its own; its rows are the ElementContext's. */
	public void close() {
	}
}
