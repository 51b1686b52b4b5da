package ZenleDor;

/**
 * A SELECT used as the source of rows to write (INSERT ... SELECT). The operations hand its SQL
 * text on to read the rows, under each of these names.
 */
public abstract class QueryNode extends SelectQuery {
	public String getQueryText() {
		return toSql();
	}

	public String getRecords() {
		return toSql();
	}

	public String getParameterSets() {
		return toSql();
	}
}
