package ZenleDor;

/**
 * A column of a table under the name the SOAP side uses; see ColumnDef.
 */
public class ColumnInfo extends ColumnDef {
	public ColumnInfo(ResponseContext row) {
		super(row);
	}
}
