package ZenleDor;

/**
 * A table as a MetadataProvider lists it (see TableMatch).
 */
public class TableInfo extends TableMatch {
	public TableInfo(RequestParams row) {
		super(row);
	}
}
