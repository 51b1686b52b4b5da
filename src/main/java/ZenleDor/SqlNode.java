package ZenleDor;

/**
 * A node of a parsed statement's tree: an operand, a condition or a column.
 */
public interface SqlNode extends ParentNode {
	/** SQL text that the parser reads back to an equal node. */
	String toSql();

	/** The node that computes this node's value. */
	ArgumentNode getEvaluator();
}
