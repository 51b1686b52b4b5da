package ZenleDor;

/**
 * A node that stands for an expression given apart from the statement (a parameter's value).
 */
public interface ExpressionMarker {
	/** The expression, or null while there is none. */
	SqlNode getExpression();
}
