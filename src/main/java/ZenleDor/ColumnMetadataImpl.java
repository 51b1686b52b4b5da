package ZenleDor;

/**
 * A column of a result with the attributes a driver describes a column by; the result reads its
 * index, name, label and type.
 */
public class ColumnMetadataImpl extends ColumnMetadata {
	public ColumnMetadataImpl(int index, String sourceName, String sourceLabel, int sourceType, int sourceDataType,
			String name, String label, int dataType, int size, int precision, int scale, int radix, boolean nullable,
			boolean autoIncrement, boolean caseSensitive, boolean currency, boolean readOnly, boolean searchable,
			boolean signed, String typeName, Object table, Object source) {
		super(index, name, label, dataType);
	}
}
