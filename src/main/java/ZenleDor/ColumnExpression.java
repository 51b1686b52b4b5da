package ZenleDor;

/**
 * A named column of a statement with its value, e.g. one column of a record to write.
 */
public interface ColumnExpression extends SqlNode {
	String getName();

	ColumnKey getTable();

	boolean hasAlias();

	String getAlias();

	Value getValue();
}
