package ZenleDor;

import java.util.ArrayList;

/**
 * What the rules of the normalizer may ask of a connection: the tables of a name (as sys_tables
 * lists them; sys_views as the fallback), the columns of a table, and the writing of the values a
 * statement carries, which refuses a parameter without a value.
 */
public class VisitContext extends DataProvider {
	public VisitContext(ConnectionContext connection) {
		super(connection);
	}

	public TableMatch[] findTables(String catalog, String schema, String name) {
		return find("sys_tables", catalog, schema, name);
	}

	public TableMatch[] findFallbackTables(String catalog, String schema, String name) {
		return find("sys_views", catalog, schema, name);
	}

	/** The rows of the system table for the name (ignoring case) and, where given, catalog and schema. */
	private TableMatch[] find(String systemTable, String catalog, String schema, String name) {
		ArrayList<TableMatch> found = new ArrayList<TableMatch>();
		for (ResponseContext row : connection.query("SELECT * FROM " + systemTable, null)) {
			TableMatch match = new TableMatch(row);
			if (StringUtils.equalsIgnoreCase(match.get("TableName"), name) && (catalog == null || StringUtils.equalsIgnoreCase(catalog, match.getCatalog()))
					&& (schema == null || StringUtils.equalsIgnoreCase(schema, match.getSchema())))
				found.add(match);
		}
		return found.toArray(new TableMatch[0]);
	}

	/** Accepts a value of a statement; a parameter must have one bound. */
	public void write(Object value) {
		if (value instanceof ParameterExpression && !((ParameterExpression) value).isBound())
			throw new MarketoException("VisitContext", "No value was given for the parameter " + ((ParameterExpression) value).toSql() + ".");
	}
}
