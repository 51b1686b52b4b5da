package ZenleDor;

/**
 * One column of a table, as a sys_tablecolumns row describes it: ColumnName, DataTypeName,
 * ColumnSize, IsKey, IsReadOnly, Required and the other:* attributes.
 */
public class ColumnDef implements ColumnMeta {
	final ResponseContext row;

	public ColumnDef(ResponseContext row) {
		this.row = row;
	}

	public ColumnDef(String name, int sqlType, int size) {
		row = new ResponseContext();
		row.put("ColumnName", name);
		row.put("DataTypeName", sqlType == java.sql.Types.INTEGER ? "integer" : "string");
		row.put("ColumnSize", String.valueOf(size));
	}

	public String getName() {
		return row.get("ColumnName");
	}

	/** An attribute of the column (names ignore case), or null. */
	public String get(String attribute) {
		return row.get(attribute);
	}

	public boolean isKey() {
		return StringUtils.toBoolean(get("IsKey"), false);
	}

	/** The java.sql.Types code of the column's DataTypeName. */
	public int getType() {
		switch (StringUtils.valueOrDefault(get("DataTypeName"), "string").toLowerCase()) {
		case "integer":
		case "int":
			return java.sql.Types.INTEGER;
		case "long":
			return java.sql.Types.BIGINT;
		case "double":
			return java.sql.Types.DOUBLE;
		case "decimal":
			return java.sql.Types.DECIMAL;
		case "boolean":
		case "bool":
			return java.sql.Types.BOOLEAN;
		case "date":
			return java.sql.Types.DATE;
		case "datetime":
		case "timestamp":
			return java.sql.Types.TIMESTAMP;
		default:
			return java.sql.Types.VARCHAR;
		}
	}

	public String getLabel() {
		return getName();
	}

	public int getSize() {
		return StringUtils.toInt(get("ColumnSize"), 0);
	}

	public int getScale() {
		return StringUtils.toInt(get("NumericScale"), 0);
	}

	public String getTypeName() {
		return get("DataTypeName");
	}

	public boolean getNullable() {
		return StringUtils.toBoolean(get("IsNullable"), true);
	}

	public String getProperty(String attribute) { return get(attribute); }
	public String getAttribute(String attribute) { return get(attribute); }
}
