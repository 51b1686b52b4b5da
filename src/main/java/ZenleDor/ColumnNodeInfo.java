package ZenleDor;

/**
 * A node of a metadata tree as a column with the attributes a driver describes a column by; the
 * tree reads its index, name, label and type.
 */
public class ColumnNodeInfo extends NodeInfo {
	public ColumnNodeInfo(int index, String catalog, String schema, String name, String label, String typeName, int dataType,
			int size, int precision, int scale, int radix, int nullable, boolean autoIncrement, boolean caseSensitive,
			boolean currency, boolean readOnly, boolean searchable, boolean signed, boolean writable, Object format, Object table,
			Object source) {
		super(index, name, label, dataType);
	}
}
