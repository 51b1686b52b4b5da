package ZenleDor;

/**
 * A column a pivot makes, one per pivot name, typed as the pivoted column.
 */
public class PivotColumn extends Column {
	public PivotColumn(Object connection, String catalog, String schema, String table, String tableLabel, String name, String label,
			int dataType, String typeName, int size, int precision, int scale, int radix, boolean nullable, boolean readOnly,
			boolean searchable, boolean autoIncrement, boolean caseSensitive, int displaySize, Object format, Object owner, Object source) {
		super(0, name, dataType);
	}
}
