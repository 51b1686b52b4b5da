package ZenleDor;

/**
 * A negated condition: NOT c, also what NOT BETWEEN reads as.
 */
public class NotExpression extends ArgumentNode {
	final ArgumentNode operand;

	NotExpression(ArgumentNode operand) {
		this.operand = operand;
	}

	public String toSql() {
		return "NOT " + (operand instanceof LogicalExpression ? "(" + operand.toSql() + ")" : operand.toSql());
	}
}
