package ZenleDor;

/**
 * Gives the row of a table that a field of a query selects.
 */
abstract class FilteredSource {
	FilteredSource(DataConnection connection, SelectQuery query, ColumnKey column) {
	}

	public abstract TableRow getRow(InputField field) throws Exception;
}
