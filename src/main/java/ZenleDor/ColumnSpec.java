package ZenleDor;

/**
 * A node of a query plan that can be another node's child.
 */
public interface ColumnSpec extends DatabaseObject {
	/** True when a value under the node holds TRUE. */
	boolean isAnyChildTrue();
}
