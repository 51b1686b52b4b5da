package ZenleDor;

/**
 * A comparison as the parser makes it, with operands that are ArgumentNodes (see
 * CompareExpression). The operator's text is upper case: =, !=, <, <=, >, >=, LIKE, NOT LIKE,
 * IN, NOT IN, IS, IS NOT (<> is read as !=).
 */
public class ComparisonExpression extends CompareExpression {
	ComparisonExpression(ArgumentNode left, ComparisonOperator operator, ArgumentNode right) {
		super(left, operator, right);
	}

	ComparisonExpression(ArgumentNode left, String operator, ArgumentNode right) {
		this(left, ComparisonOperator.of(operator), right);
	}

	@Override
	public ArgumentNode getLeft() {
		return (ArgumentNode) super.getLeft();
	}

	@Override
	public ArgumentNode getRight() {
		return (ArgumentNode) super.getRight();
	}

	public ArgumentNode getLeftOperand() {
		return getLeft();
	}

	public ArgumentNode getRightOperand() {
		return getRight();
	}

	/** The column name of the left operand, or null when it is not a column. */
	public String getLeftColumnName() {
		return (getLeft() instanceof InputField) ? ((InputField) getLeft()).getName() : null;
	}

	/** The column name of the right operand, or null when it is not a column. */
	public String getRightColumnName() {
		return (getRight() instanceof InputField) ? ((InputField) getRight()).getName() : null;
	}

	public String getComparisonOperator() {
		return getOperator().getText();
	}

	/** The operator a CUSTOM operator negates: LIKE for NOT LIKE. */
	public ComparisonOperator getInverseOperator() {
		return ComparisonOperator.of(getOperator().getText().substring("NOT ".length()));
	}
}
