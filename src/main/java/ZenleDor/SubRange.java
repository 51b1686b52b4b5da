package ZenleDor;

/**
 * The column a node of a query plan gives (see DatabaseObject.getSubRange).
 */
public class SubRange extends ColumnMetadata {
	public SubRange(int index, String name, int dataType) {
		super(index, name, name, dataType);
	}
}
