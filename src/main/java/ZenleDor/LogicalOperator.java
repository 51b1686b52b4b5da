package ZenleDor;

/**
 * The operator of a LogicalExpression.
 */
public enum LogicalOperator {
	And, Or
}
