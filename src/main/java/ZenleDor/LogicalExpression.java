package ZenleDor;

/**
 * Two conditions joined by AND or OR, as the parser makes them (see BinaryExpression).
 */
public class LogicalExpression extends BinaryExpression {
	LogicalExpression(ArgumentNode left, LogicalOperator operator, ArgumentNode right) {
		super(left, operator, right);
	}

	@Override
	public ArgumentNode getLeft() {
		return (ArgumentNode) super.getLeft();
	}

	@Override
	public ArgumentNode getRight() {
		return (ArgumentNode) super.getRight();
	}

	public LogicalOperator getLogicalOperator() {
		return getOperator();
	}
}
