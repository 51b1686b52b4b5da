package ZenleDor;

/**
 * A table as sys_tables lists it, under the name some files use; see TableMatch.
 */
public class TableMetadata extends TableMatch {
	public TableMetadata(RequestParams row) {
		super(row);
	}
}
