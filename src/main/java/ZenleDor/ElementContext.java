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
	default boolean absolute(int index) throws Exception {
		return seekTo(index - 1) && next();
	}

	/** Moves to a row, so that next() reads the one after it; -1 rewinds to before the first. */
	default boolean seekTo(int index) throws Exception {
		return absolute(index);
	}

	/** True once next() has passed the last row. */
	boolean isAfterLast() throws Exception;

	default boolean hasRows() throws Exception {
		return getRowCount() > 0;
	}

	/** The rows, counted by reading them; the result is rewound afterwards. */
	default int getRowCount() throws Exception {
		seekTo(-1);
		int n = 0;
		while (next())
			n++;
		seekTo(-1);
		return n;
	}

	/** The value of a column of the current row. */
	default Object getObject(int column) throws Exception {
		return getValue(column);
	}

	default Object getValue(int column) throws Exception {
		return getObject(column);
	}

	default Object getItem(int column) throws Exception {
		return getValue(column);
	}

	/** The value of a column of a row, 0 being the first row. */
	default Object getValueAt(int row, int column) throws Exception {
		return absolute(row) ? getValue(column) : null;
	}

	/** The value of a column of the current row, read as the java.sql.Types type. */
	default Object getValue(int column, int type) throws Exception {
		return getObject(column);
	}

	/** The rows a statement changed: the rows of its result unless it says otherwise. */
	default int getAffectedRows() throws Exception {
		return getRowCount();
	}

	default int getUpdateCount() throws Exception {
		return getAffectedRows();
	}

	/** A result that reports no events leaves its listeners untold. */
	default void registerListener(ResultSetListener listener) {
	}

	default void accept(Visitor visitor) {
		visitor.visit(this);
	}

	void close() throws Exception;
}
