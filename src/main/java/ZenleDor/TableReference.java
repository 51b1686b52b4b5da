/*
 * Holds a table's catalog, schema and name, fixed at construction, and writes them as SQL with
 * QueryParser.quoteName, leaving out null parts. As a TableSource it never takes rows: accept
 * throws, isComplete is true, isActive is false and getSource is null.
 */
package ZenleDor;

/**
 * A table named by a statement: [catalog.][schema.]name. A reference only names the table; it
 * takes no rows itself.
 */
public class TableReference implements TableSource {
	private final String catalog;
	private final String schema;
	private final String name;

	/**
	 * Catalog and schema stay null, so toSql gives just the quoted name.
	 */
	public TableReference(String name) {
		this(null, null, name);
	}

	TableReference(String catalog, String schema, String name) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getTable() {
		return name;
	}

	public String getTableName() {
		return getName();
	}

	public String getSchemaName() {
		return getSchema();
	}

	/**
	 * For example, schema "dbo" and name "T" with no catalog give quoteName("dbo") + "." +
	 * quoteName("T").
	 */
	public String toSql() {
		return (catalog == null ? "" : QueryParser.quoteName(catalog) + ".")
				+ (schema == null ? "" : QueryParser.quoteName(schema) + ".") + QueryParser.quoteName(name);
	}

	public void accept(Row record, int index, boolean keepNulls) {
		throw new UnsupportedOperationException("The table reference " + toSql() + " takes no rows.");
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isActive() {
		return false;
	}

	public Row getSource() {
		return null;
	}
}
