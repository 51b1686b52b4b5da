package ZenleDor;

/**
 * Gives the row of a table that a field of a query selects.
 */
abstract class FilteredSource {
	protected final DataConnection connection;
	protected final SelectQuery query;
	protected final ColumnKey column;

	FilteredSource(DataConnection connection, SelectQuery query, ColumnKey column) {
		this.connection = connection;
		this.query = query;
		this.column = column;
	}

	public abstract TableRow getRow(InputField field) throws Exception;
}
