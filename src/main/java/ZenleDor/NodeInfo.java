package ZenleDor;

/**
 * A node of a metadata tree as a column.
 */
public class NodeInfo extends ColumnMetadata {
	protected NodeInfo(int index, String name, String label, int dataType) {
		super(index, name, label, dataType);
	}
}
