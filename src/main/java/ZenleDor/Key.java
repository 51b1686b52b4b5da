package ZenleDor;

/**
 * The key of a row in a NodeStore: its values in order. Keys are compared by their values.
 */
public interface Key extends KeyList, Iterable<ExprNode> {
	void add(ValueContainer value);

	default void addValue(ValueContainer value) {
		add(value);
	}

	/** A locked key compares by its values alone (see SortKey.setReadOnly). */
	void setLocked(boolean locked);
}
