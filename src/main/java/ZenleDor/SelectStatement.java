package ZenleDor;

/**
 * A statement part that can be given as the source of rows to write: the operations hand its
 * text on to read the rows.
 */
public interface SelectStatement {
	/** SQL text that the parser reads back to an equal statement part. */
	String toSql();

	default String getRows() {
		return toSql();
	}
}
