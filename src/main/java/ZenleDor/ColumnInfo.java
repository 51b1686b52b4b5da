package ZenleDor;

/**
 * A column of a table under the name the SOAP side uses; see ColumnDef.
 */
public class ColumnInfo extends ColumnDef {
	public ColumnInfo(ResponseContext row) {
		super(row);
	}

	/** A column of a result: its table, name, java.sql.Types type and size. */
	public ColumnInfo(String schema, String table, String alias, String name, String label, int type, int flags, int wireType, int size, int scale) {
		super(name, type, size);
		row.put("TableName", table);
	}

	/** True when a WHERE can hand a condition on the column to the source (other:filterable). */
	public boolean isFilterable() {
		return StringUtils.toBoolean(get("other:filterable"), false);
	}

	public ColumnMeta getMeta() {
		return this;
	}
}
