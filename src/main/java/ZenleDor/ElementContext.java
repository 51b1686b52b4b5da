package ZenleDor;

/**
 * The rows of a statement or result, read one at a time by column index.
 */
public interface ElementContext {
	ColumnMetadata[] getColumns() throws Exception;

	int getColumnCount();

	/** Moves to the next row; false after the last. */
	boolean next() throws Exception;

	/** Moves to a row, 0 being the first; false when there is none there. */
	boolean absolute(int index) throws Exception;

	boolean hasRows() throws Exception;

	int getRowCount() throws Exception;

	/** The value of a column of the current row. */
	default Object getObject(int column) throws Exception {
		return getValue(column);
	}

	default Object getValue(int column) throws Exception {
		return getObject(column);
	}

	/** The value of a column of the current row, read as the java.sql.Types type. */
	default Object getValue(int column, int type) throws Exception {
		return getObject(column);
	}

	/** The rows a statement changed: the rows of its result unless it says otherwise. */
	default int getAffectedRows() throws Exception {
		return getRowCount();
	}

	default void accept(Visitor visitor) {
		visitor.visit(this);
	}

	void close() throws Exception;
}
