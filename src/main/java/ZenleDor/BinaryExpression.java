package ZenleDor;

/**
 * Two conditions joined by AND or OR. A chain is left-deep: a AND b AND c is (a AND b) AND c.
 */
public class BinaryExpression extends SqlExpression {
	private final SqlNode left;
	private final LogicalOperator operator;
	private final SqlNode right;

	public BinaryExpression(SqlNode left, LogicalOperator operator, SqlNode right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public SqlNode getLeft() {
		return left;
	}

	public SqlNode getRight() {
		return right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	/** Parentheses go where the tree differs from what precedence and left-to-right give. */
	public String toSql() {
		return operand(left, false) + " " + operator.name().toUpperCase() + " " + operand(right, true);
	}

	private String operand(SqlNode node, boolean isRight) {
		boolean wrap = node instanceof BinaryExpression
				&& (((BinaryExpression) node).operator.ordinal() > operator.ordinal()
						|| (isRight && ((BinaryExpression) node).operator == operator));
		return wrap ? "(" + node.toSql() + ")" : node.toSql();
	}
}
