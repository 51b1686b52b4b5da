package ZenleDor;

/**
 * A comparison of two operands (the right operand of IS is NULL, of IN a ValueList or a
 * SubSelectExpression).
 */
public class CompareExpression extends SqlExpression {
	private final SqlNode left;
	private final ComparisonOperator operator;
	private final SqlNode right;

	public CompareExpression(SqlNode left, ComparisonOperator operator, SqlNode right) {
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

	public ComparisonOperator getOperator() {
		return operator;
	}

	public String toSql() {
		return left.toSql() + " " + operator.getText() + " " + right.toSql();
	}
}
