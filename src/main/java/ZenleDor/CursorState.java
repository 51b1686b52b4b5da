package ZenleDor;

import java.sql.Types;

/**
 * What a cursor's parser gathered for a row (see AbstractCursor.NodeParser): its value is the
 * store the gathered values are kept in.
 */
public class CursorState extends TypedValue {
	public CursorState() {
		super(null, Types.JAVA_OBJECT);
	}

	public PartitionStore getStore() {
		return (PartitionStore) getValue();
	}

	public void setStore(PartitionStore store) {
		setValue(store);
	}
}
