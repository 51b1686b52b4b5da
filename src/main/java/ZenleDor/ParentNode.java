package ZenleDor;

/**
 * A node of a query plan's tree, or a statement node standing in one: its parent and what may be
 * done to it. A node that says nothing has no parent and allows nothing.
 */
public interface ParentNode {
	default ParentNode getParentNode() {
		return null;
	}

	default boolean isDeletable() {
		return false;
	}

	default boolean isInsertable() {
		return false;
	}

	default boolean isSystem() {
		return false;
	}
}
