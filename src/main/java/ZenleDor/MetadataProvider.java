/*
 * Each get method has a set counterpart taking the same name arguments followed by the array the
 * getter returns, so a result can be stored against the query it answers. Every method may throw
 * any Exception.
 */
package ZenleDor;

/**
 * Gives and takes the catalogs, schemas, tables, procedures, columns, indexes and foreign keys of
 * a source; a null name matches all.
 */
public interface MetadataProvider {
	CatalogInfo[] getCatalogs() throws Exception;

	SchemaInfo[] getSchemas(String catalog) throws Exception;

	/**
	 * types narrows the result by table kind; as elsewhere, a null name matches all.
	 */
	TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

	ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

	ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

	IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception;

	ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table) throws Exception;

	void setCatalogs(CatalogInfo[] catalogs) throws Exception;

	void setSchemas(String catalog, SchemaInfo[] schemas) throws Exception;

	/**
	 * setTables also takes the types filter, so stored tables are paired with the exact getTables
	 * arguments.
	 */
	void setTables(String catalog, String schema, String table, String[] types, TableInfo[] tables) throws Exception;

	void setProcedures(String catalog, String schema, String procedure, ProcedureInfo[] procedures) throws Exception;

	void setColumns(String catalog, String schema, String table, ColumnInfo[] columns) throws Exception;

	void setIndexes(String catalog, String schema, String table, IndexInfo[] indexes) throws Exception;

	void setForeignKeys(String catalog, String schema, String table, ForeignKeyInfo[] foreignKeys) throws Exception;
}
