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
}
