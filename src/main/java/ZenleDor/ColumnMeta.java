/*
 * Describes a column through seven abstract readers, from which the default methods derive the
 * other attributes a driver reports: the size also serves as precision, column size and display
 * size, and named getProperty attributes supply the catalog, the schema and the boolean flags.
 */
package ZenleDor;

/**
 * A column's metadata.
 */
public interface ColumnMeta {
	String getLabel();

	String getName();

	int getSize();

	int getScale();

	/** The java.sql.Types code. */
	int getType();

	String getTypeName();

	boolean getNullable();

	/** An attribute of the column (e.g. IsPseudoColumn), or null. */
	String getProperty(String attribute);

	/** The java.sql.Types code. */
	default int getDataType() {
		return getType();
	}

	default String getCatalogName() {
		return getProperty("CatalogName");
	}

	default String getSchemaName() {
		return getProperty("SchemaName");
	}

	default int getColumnSize() {
		return getSize();
	}

	default int getPrecision() {
		return getSize();
	}

	/** Sizes count decimal digits. */
	default int getRadix() {
		return 10;
	}

	default int getDisplaySize() {
		return getSize();
	}

	default boolean getReadOnly() {
		// The second argument is the result used by default; of the four flags, only searchable
		// defaults to true.
		return StringUtils.toBoolean(getProperty("IsReadOnly"), false);
	}

	default boolean getSearchable() {
		return StringUtils.toBoolean(getProperty("IsSearchable"), true);
	}

	default boolean getAutoIncrement() {
		return StringUtils.toBoolean(getProperty("IsAutoIncrement"), false);
	}

	default boolean getCaseSensitive() {
		return StringUtils.toBoolean(getProperty("IsCaseSensitive"), false);
	}
}
