package ZenleDor;

/**
 * A parsed statement as the dispatching operation reads it (see QueryHolder).
 */
public interface ApiQuery {
	/** The statement's table: the FROM table, the target of a write, the procedure of an EXEC. */
	ColumnKey getFrom();
}
