package ZenleDor;

/**
 * A negated condition: NOT c, also what NOT BETWEEN reads as.
 */
public class NotExpression extends SqlExpression implements UnaryExpression {
	final ArgumentNode operand;

	NotExpression(ArgumentNode operand) {
		this.operand = operand;
	}

	public ArgumentNode getOperand() {
		return operand;
	}

	public String toSql() {
		return "NOT " + (operand instanceof BinaryExpression ? "(" + operand.toSql() + ")" : operand.toSql());
	}
}
