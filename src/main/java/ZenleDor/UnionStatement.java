/*
 * Keeps both operand queries and the ALL flag, unchanged after construction; toSql renders left,
 * then the keyword, then right.
 */
package ZenleDor;

/**
 * Two queries joined by UNION [ALL].
 */
public class UnionStatement extends QueryNode {
	private final QueryNode left;
	private final boolean all;
	private final QueryNode right;

	UnionStatement(QueryNode left, boolean all, QueryNode right) {
		this.left = left;
		this.all = all;
		this.right = right;
	}

	public QueryNode getLeft() {
		return left;
	}

	public QueryNode getRight() {
		return right;
	}

	public String toSql() {
		// Operands print without parentheses.
		return left.toSql() + (all ? " UNION ALL " : " UNION ") + right.toSql();
	}
}
