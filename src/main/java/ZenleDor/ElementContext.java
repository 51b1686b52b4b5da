package ZenleDor;

/**
 * The rows of a statement, read one at a time.
 */
public interface ElementContext {
	ColumnMeta[] getColumns() throws Exception;

	/** Moves to the next row; false after the last. */
	boolean next() throws Exception;

	/** The value of a column of the current row, read as the java.sql.Types type. */
	Object getValue(int column, int type) throws Exception;

	int getAffectedRows() throws Exception;

	void close() throws Exception;
}
