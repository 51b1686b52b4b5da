package ZenleDor;

/**
 * Two conditions joined by AND or OR. A chain is left-deep: a AND b AND c is (a AND b) AND c.
 */
public class LogicalExpression extends ArgumentNode {
	private final ArgumentNode left;
	private final LogicalOperator operator;
	private final ArgumentNode right;

	LogicalExpression(ArgumentNode left, LogicalOperator operator, ArgumentNode right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public ArgumentNode getLeft() {
		return left;
	}

	public ArgumentNode getRight() {
		return right;
	}

	public LogicalOperator getLogicalOperator() {
		return operator;
	}

	/** Parentheses go where the tree differs from what precedence and left-to-right give. */
	public String toSql() {
		return operand(left, false) + " " + operator.name().toUpperCase() + " " + operand(right, true);
	}

	private String operand(ArgumentNode node, boolean isRight) {
		boolean wrap = node instanceof LogicalExpression
				&& (((LogicalExpression) node).operator.ordinal() > operator.ordinal()
						|| (isRight && ((LogicalExpression) node).operator == operator));
		return wrap ? "(" + node.toSql() + ")" : node.toSql();
	}
}
