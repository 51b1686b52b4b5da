package ZenleDor;

/**
 * A column of a result with the attributes a driver describes a column by; the row holds its
 * table, name, type, size and scale, and whether it takes NULL and is read-only.
 */
public class ColumnDefinition extends ColumnInfo {
	public ColumnDefinition(int index, String catalog, String schema, String table, String tableLabel, String name, String label,
			int dataType, int precision, int size, int scale, int radix, boolean autoIncrement, boolean caseSensitive,
			boolean currency, boolean nullable, boolean searchable, boolean readOnly, boolean signed, Object typeName,
			Object source, Object owner) {
		super(schema, table, tableLabel, name, label, dataType, 0, 0, size, scale);
		row.put("NumericScale", String.valueOf(scale));
		row.put("IsNullable", String.valueOf(nullable));
		row.put("IsReadOnly", String.valueOf(readOnly));
	}
}
