package ZenleDor;

/**
 * A key with children that hold several values: it stands for one key per position.
 */
public interface ExpandableNode {
	/** The key of the next position (the first when reset), or null after the last. */
	Key next(boolean reset);

	/** Marks the rows of the store whose key holds a child that has ended. */
	void applyEnds(NodeStore nodes);
}
