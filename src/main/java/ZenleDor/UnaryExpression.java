package ZenleDor;

/**
 * A node with one operand, such as NOT.
 */
public interface UnaryExpression {
	SqlNode getOperand();
}
