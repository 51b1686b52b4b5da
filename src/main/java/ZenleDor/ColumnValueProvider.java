package ZenleDor;

/**
 * Gives the values of one column of a result, and the column.
 */
public interface ColumnValueProvider {
	/** True when the provider can give values now. */
	boolean isAvailable();

	Object getValue(ElementContext context, int index) throws Exception;

	String getText(ElementContext context) throws Exception;

	ColumnInfo getColumn();
}
