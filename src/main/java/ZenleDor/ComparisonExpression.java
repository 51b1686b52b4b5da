package ZenleDor;

/**
 * A comparison of two operands. The operator is upper case: =, !=, <, <=, >, >=, LIKE, NOT LIKE,
 * IN, NOT IN, IS, IS NOT (<> is read as !=; the right operand of IS is NULL, of IN a ValueList or
 * a SubSelectExpression).
 */
public class ComparisonExpression extends ArgumentNode {
	private final ArgumentNode left;
	private final String operator;
	private final ArgumentNode right;

	ComparisonExpression(ArgumentNode left, String operator, ArgumentNode right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public ArgumentNode getLeftOperand() {
		return left;
	}

	public ArgumentNode getRightOperand() {
		return right;
	}

	/** The column name of the left operand, or null when it is not a column. */
	public String getLeftColumnName() {
		return (left instanceof InputField) ? ((InputField) left).getName() : null;
	}

	/** The column name of the right operand, or null when it is not a column. */
	public String getRightColumnName() {
		return (right instanceof InputField) ? ((InputField) right).getName() : null;
	}

	public String getComparisonOperator() {
		return operator;
	}

	public String toSql() {
		return left.toSql() + " " + operator + " " + right.toSql();
	}
}
