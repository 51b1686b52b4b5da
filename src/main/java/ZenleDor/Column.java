package ZenleDor;

/**
 * A column of a result set that a provider builds.
 */
public class Column extends ColumnMetadataImpl {
	public Column(int index, String name, int dataType) {
		super(index, null, null, 0, 0, name, name, dataType, 0, 0, 0, 0, true, false, false, false, true, true, false, null, null, null);
	}
}
