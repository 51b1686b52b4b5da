/*
 * Holds column definitions for lookup by position or by name, ignoring case. Every name-based
 * method resolves through indexOf, a linear scan that returns the first match, so with duplicate
 * names the earliest column wins. The short methods at the end only forward to the core methods
 * under other names.
 */
package ZenleDor;

/**
 * The columns of a table, by index and by name (names ignore case).
 */
public class AttributeMetadata {
	/**
	 * Kept as passed, not copied; getColumns hands out this same array, so changes made through it
	 * show here.
	 */
	private final ColumnDef[] columns;

	public AttributeMetadata(ColumnDef[] columns) {
		this.columns = columns;
	}

	public int size() {
		return columns.length;
	}

	/** The index of a column, or -1. */
	public int indexOf(String name) {
		// Columns with a null name are skipped, and a null name argument matches nothing because
		// equalsIgnoreCase returns false for null.
		for (int i = 0; i < columns.length; i++)
			if (columns[i].getName() != null && columns[i].getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/**
	 * Positional methods do no bounds check: an index outside 0 to size()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getName(int i) {
		return columns[i].getName();
	}

	public ColumnDef getColumn(int i) {
		return columns[i];
	}

	/** The named column, or null when there is no such column. */
	public ColumnInfo getColumn(String name) {
		int i = indexOf(name);
		// Builds a new ColumnInfo from the column's row on each call instead of returning the
		// ColumnDef itself.
		return i < 0 ? null : new ColumnInfo(columns[i].row);
	}

	public ColumnDef[] getColumns() {
		return columns;
	}

	public String getProperty(int i, String attribute) {
		return columns[i].get(attribute);
	}

	/** An attribute of the named column; null when there is no such column. */
	public String getAttribute(String column, String attribute) {
		int i = indexOf(column);
		return i < 0 ? null : columns[i].get(attribute);
	}

	public int getType(int i) {
		return columns[i].getType();
	}

	public boolean isKey(int i) {
		return columns[i].isKey();
	}

	/** True for a column a write leaves out unless it is a filter (the write operations' test). */
	public boolean isReadOnly(int i) {
		return StringUtils.toBoolean(columns[i].get("IsReadOnly"), false);
	}

	public String getTableName(int i) {
		// With no columns this returns null for any i; otherwise i must be in range, like the
		// other positional methods.
		return columns.length == 0 ? null : columns[i].get("TableName");
	}

	public int getCount() { return size(); }
	public boolean hasColumn(String name) { return indexOf(name) >= 0; }
	public boolean contains(String name) { return indexOf(name) >= 0; }
	public int getColumnIndex(String name) { return indexOf(name); }
	public int indexOfField(String name) { return indexOf(name); }
	public int getIndex(String name) { return indexOf(name); }
	public String getColumnName(int i) { return getName(i); }
	public String getFieldName(int i) { return getName(i); }
	public String nameAt(int i) { return getName(i); }
	public int getColumnType(int i) { return getType(i); }
	public int getIndicator(int i) { return getType(i); }
	public String getAttribute(int i, String attribute) { return getProperty(i, attribute); }
	public String getColumnAttribute(int i, String attribute) { return getProperty(i, attribute); }
	public String getColumnProperty(String column, String attribute) { return getAttribute(column, attribute); }
	public String getColumnProperty(int i, String attribute) { return getProperty(i, attribute); }
	public ColumnDef getAttribute(int i) { return getColumn(i); }
	public ColumnDef[] getAttributes() { return getColumns(); }
	public boolean isPrimaryKey(int i) { return isReadOnly(i); }
	public boolean isRequired(int i) { return isReadOnly(i); }
	public boolean isArray(int i) { return isReadOnly(i); }
	public boolean isIdField(int i) { return isKey(i); }
	public boolean isIdColumn(int i) { return isKey(i); }
	/**
	 * hasColumn is checked first so an unknown name gives false instead of calling isKey with -1.
	 */
	public boolean isKeyColumn(String name) { return hasColumn(name) && isKey(indexOf(name)); }
	public boolean isKey(String name) { return isKeyColumn(name); }
	public boolean containsColumn(String name) { return hasColumn(name); }
}
