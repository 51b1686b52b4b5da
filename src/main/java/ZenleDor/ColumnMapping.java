package ZenleDor;

/**
 * Which column of a write each column of its source query goes to: by position when the statement
 * lists its columns (INSERT INTO t (a, b) SELECT ...), else by name.
 */
public class ColumnMapping {
	/** The source columns. */
	String[] names;
	/** The column of the write that each source column goes to. */
	InputField[] columns;

	public ColumnMapping(RowReader source, QueryHolder statement, Object connection) {
		int count = source == null ? 0 : source.getColumnCount();
		names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = ((ColumnSource) source).getColumnName(i);
		SqlList<?> listed = statement.getQuery().getColumns();
		columns = new InputField[count];
		for (int i = 0; i < count; i++)
			columns[i] = listed != null && listed.size() == count ? (InputField) listed.get(i) : new ColumnValue(names[i], null);
	}
}
